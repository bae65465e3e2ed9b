/*
 * Reads one value by name, either from the option table or, when given a user id, from the
 * per-user settings table. Both queries run on an enter-pool connection set to the tenant's
 * schema. Both public methods share getVal, which logs any failure and rethrows it as
 * EJBException, and frees the connection whenever one was opened.
 */
package enterepknl;

import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.EJBException;

/**
 * 系统选项: the system options (ts_opt) and the users' settings (ts_usrset).
 */
public class OptSesEJBBean
{
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();

	/**
	 * A system option, null if unset.
	 */
	public String getOptVal(String tenantID, String name) {
		return getVal(tenantID, "getOptVal", " SELECT c_val FROM ts_opt where c_id=? ", name, null);
	}

	/**
	 * A user's setting, null if unset.
	 */
	public String getOptUsrSet(String tenantID, String userID, String name) {
		return getVal(tenantID, "getOptUsrSet", " SELECT c_val FROM ts_usrset where c_id=? and c_usrid=? ", name, userID);
	}

	private String getVal(String tenantID, String strFunName, String strSql, String name, String userID) {
		Connection conn = null;
		String val = null;
		try {
			// A null or empty tenant falls back to schema DBA; the changed tenantID is also the
			// name passed when freeing.
			if (tenantID == null || tenantID.equals(""))
				tenantID = "DBA";
			conn = manager.getConnection("enter", tenantID);
			PreparedStatement stmt = conn.prepareStatement(strSql);
			stmt.setString(1, name);
			// Only the settings query has a second placeholder, so a null userID marks the option
			// query.
			if (userID != null)
				stmt.setString(2, userID);
			ResultSet rs = stmt.executeQuery();
			// Only the first matching row is read; no row leaves val null.
			if (rs.next()) {
				val = rs.getString("c_val");
			}
			rs.close();
			stmt.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", "", "", "OptSesEJBBean", strFunName, ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) manager.freeConnection("enter" + tenantID, conn);
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return val;
	}
}
