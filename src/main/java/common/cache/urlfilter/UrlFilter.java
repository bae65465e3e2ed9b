package common.cache.urlfilter;

/**
 * One URL filter: its parameter.
 */
public class UrlFilter
{
	private String parameter;

	public UrlFilter(String parameter) {
		this.parameter = parameter;
	}

	public String getParameter() {
		return parameter;
	}
}
