package common.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes one line a call to standard error: the time and the fields given.
 */
public class Logger
{
	public void writeLog(String level, String ip, String user, String className, String method, String message) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		System.err.println(time + " " + level + " [" + ip + "] [" + user + "] " + className + "." + method + ": " + message);
	}
}
