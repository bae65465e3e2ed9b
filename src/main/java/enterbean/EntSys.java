package enterbean;

import java.io.InputStream;
import java.util.Properties;

public class EntSys
{
	/**
	 * True where one system serves many tenants online: the setting sysonline in db.properties.
	 */
	public static boolean getSysOnline() {
		Properties props = new Properties();
		try {
			InputStream in = EntSys.class.getResourceAsStream("/db.properties");
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			throw new IllegalStateException("db.properties: " + ex.getMessage(), ex);
		}
		return Boolean.parseBoolean(props.getProperty("sysonline", "false").trim());
	}
}
