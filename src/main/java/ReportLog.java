/*
 * Keeps text in a static buffer and shows it in an alert; startLog must run first, since it
 * creates the buffer that appendLog and showLog use.
 */
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public class ReportLog {
	private static StringBuffer log;
	private static long startTime;

	public static void startLog() {
		log = new StringBuffer();
        startTime = new Date().getTime();
	}
	
	public static void appendLog(String msg) {
		log.append(msg);
	}
	
	public static void showLog(Display display) {
		Alert report = new Alert("ElkMark", log.toString(), null, null);
		display.setCurrent(report);
	}
}
