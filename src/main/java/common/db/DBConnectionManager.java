package common.db;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Hands out the connections of the pools named in db.properties (usr, enter).
 */
public class DBConnectionManager
{
	private static DBConnectionManager instance = new DBConnectionManager();
	private Properties props = new Properties();

	private DBConnectionManager() {
		try {
			InputStream in = DBConnectionManager.class.getResourceAsStream("/db.properties");
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			throw new IllegalStateException("db.properties: " + ex.getMessage(), ex);
		}
	}

	public static DBConnectionManager getInstance() {
		return instance;
	}

	/**
	 * A connection of the pool, whose current schema is the tenant's when one is given.
	 */
	public Connection getConnection(String pool, String tenantID) throws SQLException {
		Connection conn = DriverManager.getConnection(props.getProperty(pool + ".url"),
				props.getProperty(pool + ".user"), props.getProperty(pool + ".password"));
		if (tenantID != null && !tenantID.equals("")) {
			try {
				conn.setSchema(tenantID);
			} catch (SQLException ex) {
				conn.close();
				throw ex;
			}
		}
		return conn;
	}

	/**
	 * Gives back a connection; name is the pool and the tenant ("usr" + tenantID).
	 */
	public void freeConnection(String name, Connection conn) throws SQLException {
		conn.close();
	}
}
