package common.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Runs updates and queries on one connection of a pool, for one tenant.
 */
public class DBManipulation1
{
	private String pool;
	private String tenantID;
	private Connection conn;
	private ArrayList generatedKeys = new ArrayList();

	public DBManipulation1(String pool, String tenantID) throws SQLException {
		this.pool = pool;
		this.tenantID = tenantID;
		this.conn = DBConnectionManager.getInstance().getConnection(pool, tenantID);
	}

	public boolean execUpdate(String sql) throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			stmt.executeUpdate(sql);
		} finally {
			stmt.close();
		}
		return true;
	}

	/**
	 * Runs one statement with the values bound to its ? in order.
	 */
	public boolean execUpdate(String sql, String[] values) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; i++) {
				stmt.setString(i + 1, values[i]);
			}
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
		return true;
	}

	/**
	 * Runs one insert; getGeneratedKeys() then gives the keys that it generated.
	 */
	public boolean execInsert(String sql) throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			generatedKeys = rows(stmt.getGeneratedKeys(), 1);
		} finally {
			stmt.close();
		}
		return true;
	}

	/**
	 * The keys of the last execInsert, one ArrayList a row as execSQL gives them.
	 */
	public ArrayList getGeneratedKeys() {
		return generatedKeys;
	}

	/**
	 * Runs all the statements in one transaction: all or none.
	 */
	public boolean execUpdate(ArrayList<String> sqls) throws SQLException {
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			for (String sql : sqls) {
				execUpdate(sql);
			}
			conn.commit();
		} catch (SQLException ex) {
			conn.rollback();
			throw ex;
		} finally {
			conn.setAutoCommit(autoCommit);
		}
		return true;
	}

	/**
	 * One ArrayList a row, holding its first columns values as strings.
	 */
	public ArrayList execSQL(String sql, int columns) throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			return rows(stmt.executeQuery(sql), columns);
		} finally {
			stmt.close();
		}
	}

	private static ArrayList rows(ResultSet rs, int columns) throws SQLException {
		ArrayList rows = new ArrayList();
		ResultSetMetaData meta = rs.getMetaData();
		int count = Math.min(columns, meta.getColumnCount());
		while (rs.next()) {
			ArrayList row = new ArrayList();
			for (int i = 1; i <= count; i++) {
				row.add(rs.getString(i));
			}
			rows.add(row);
		}
		rs.close();
		return rows;
	}

	public void disConnect() throws SQLException {
		if (conn != null) {
			DBConnectionManager.getInstance().freeConnection(pool + tenantID, conn);
			conn = null;
		}
	}
}
