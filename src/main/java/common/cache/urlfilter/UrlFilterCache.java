/*
 * Loads urlfilter.properties from the classpath on the first getInstance call and hands out each
 * entry wrapped in a UrlFilter. A missing or unreadable file surfaces as IllegalStateException
 * from that first call.
 */
package common.cache.urlfilter;

import java.io.InputStream;
import java.util.Properties;

/**
 * The URL filters, loaded once from urlfilter.properties (filter name = its parameter).
 */
public class UrlFilterCache
{
	private static UrlFilterCache instance = null;
	private Properties filters = new Properties();

	private UrlFilterCache() {
		try {
			InputStream in = UrlFilterCache.class.getResourceAsStream("/urlfilter.properties");
			try {
				filters.load(in);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			throw new IllegalStateException("urlfilter.properties: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The key is not used: every caller shares the one instance.
	 */
	public static synchronized UrlFilterCache getInstance(String key) {
		if (instance == null) {
			instance = new UrlFilterCache();
		}
		return instance;
	}

	public UrlFilter getUrlFilter(String key, String name) {
		// An unknown name gives a UrlFilter whose parameter is null.
		return new UrlFilter(filters.getProperty(name));
	}
}
