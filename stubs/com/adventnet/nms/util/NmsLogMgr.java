// Stand-in for the surrounding server's class of the same name: the performance log writes each message as a line on standard output.
package com.adventnet.nms.util;

public class NmsLogMgr {
	public static NmsLogMgr perfTracker = new NmsLogMgr();

	public void log(String message, int level) {
		System.out.println(message);
	}
}
