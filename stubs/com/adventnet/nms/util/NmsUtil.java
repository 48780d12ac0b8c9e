// Stand-in for the surrounding server's class of the same name: a central server is one started with -DisCentral=true.
package com.adventnet.nms.util;

public class NmsUtil {
	public static boolean isCentral = Boolean.getBoolean("isCentral");
}
