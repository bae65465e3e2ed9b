/*
 * Runs one of two fixed queries on the tenant's schema and flattens the result into a Vector of
 * trimmed strings, every column of every row in order. getSubPrmGrpOrUsrDtl lists the ids granted
 * a permission for one type; PrgForCstQry checks that list with contains to drop its customer
 * restriction. getUsrLstActive lists id and name pairs of users marked Y. Failures are logged and
 * rethrown as EJBException, and an opened connection is freed.
 */
package enterepknl;

import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Vector;

import javax.ejb.EJBException;

/**
 * 用户权限: the permissions granted (ts_usrprm) and the active users (ts_usr).
 */
public class UsrPrmSesEJBBean
{
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();

	/**
	 * The ids granted a permission; type U for users.
	 */
	public Vector getSubPrmGrpOrUsrDtl(String tenantID, String prmID, Character type) {
		// The Character becomes its one-letter string; a null type throws before any connection
		// opens.
		return getList(tenantID, "getSubPrmGrpOrUsrDtl",
				" SELECT c_id FROM ts_usrprm where c_prmid=? and c_type=? order by c_id ", prmID, type.toString());
	}

	/**
	 * The active users as one flat list: id, name, id, name...
	 */
	public Collection getUsrLstActive(String tenantID) {
		// isnull gives '' for a missing name, so the trim in getList does not meet null there and
		// the id, name pairing stays intact.
		return getList(tenantID, "getUsrLstActive",
				" SELECT c_id,isnull(c_nam,'') as c_nam FROM ts_usr where c_mrk=? order by c_id ", "Y", null);
	}

	private Vector getList(String tenantID, String strFunName, String strSql, String param1, String param2) {
		Connection conn = null;
		Vector vct = new Vector();
		try {
			if (tenantID == null || tenantID.equals(""))
				tenantID = "DBA";
			conn = manager.getConnection("enter", tenantID);
			PreparedStatement stmt = conn.prepareStatement(strSql);
			stmt.setString(1, param1);
			if (param2 != null)
				stmt.setString(2, param2);
			ResultSet rs = stmt.executeQuery();
			// The column count comes from the result, so one loop serves both the one-column and
			// the two-column query.
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= columns; i++) {
					// Rows are not kept apart: for the user list, element 2k is an id and 2k+1 its
					// name.
					vct.add(rs.getString(i).trim());
				}
			}
			rs.close();
			stmt.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", "", "", "UsrPrmSesEJBBean", strFunName, ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) manager.freeConnection("enter" + tenantID, conn);
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return vct;
	}
}
