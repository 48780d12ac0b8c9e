// Stand-in for the surrounding server's class of the same name: its system settings are the JVM's system properties.
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class OpManagerServerUtil {
	public static Properties systemSettingsProps = System.getProperties();
}
