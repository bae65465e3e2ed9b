/*
 * Looks up the company name stored for a product id in the tenant's schema. The name is returned
 * trimmed, or "" when no row matches. Any failure is logged and rethrown as EJBException, and an
 * opened connection is freed in finally.
 */
package enterepknl;

import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.EJBException;

/**
 * 系统信息: the company that runs each product (ts_sysinf).
 */
public class SysInfSesBean
{
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();

	public String getOneCstNam(String tenantID, String productID) {
		Connection conn = null;
		String cstnam = "";
		try {
			// A null or empty tenant falls back to schema DBA; the same value later builds the
			// free name.
			if (tenantID == null || tenantID.equals(""))
				tenantID = "DBA";
			conn = manager.getConnection("enter", tenantID);
			PreparedStatement stmt = conn.prepareStatement(" SELECT c_cstnam FROM ts_sysinf where c_prdid=? ");
			stmt.setString(1, productID);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				cstnam = rs.getString("c_cstnam").trim();
			}
			rs.close();
			stmt.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", "", "", "SysInfSesBean", "getOneCstNam", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				// The free name is pool plus tenant; DBConnectionManager.freeConnection does not
				// use it and just closes the connection.
				if (conn != null) manager.freeConnection("enter" + tenantID, conn);
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return cstnam;
	}
}
