/*
 * Checks that OpManagerHostConfig, added to the host as a lifecycle listener, ends up with three
 * started contexts: one from an exploded directory, one from a WAR and one from a context
 * descriptor. The test builds a temporary base with these three sources and starts Tomcat. It then
 * polls for up to 30 seconds, so the contexts may reach STARTED after tomcat.start() returns.
 */
package org.apache.catalina.startup;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.catalina.Container;
import org.apache.catalina.LifecycleState;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpManagerHostConfigTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void deploysDescriptorsWarsAndDirectoriesInTheBackground() throws Exception {
		File base = folder.getRoot();
		File appBase = new File(base, "webapps");
		new File(appBase, "dir").mkdirs();
		Files.write(new File(appBase, "dir/index.html").toPath(), "dir".getBytes());
		// The WAR holds a single index.html entry, and its file name "war.war" gives the context
		// path /war.
		try (JarOutputStream war = new JarOutputStream(new FileOutputStream(new File(appBase, "war.war")))) {
			war.putNextEntry(new ZipEntry("index.html"));
			war.write("war".getBytes());
		}
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getAbsolutePath());
		tomcat.getHost().setAppBase(appBase.getAbsolutePath());
		tomcat.getHost().addLifecycleListener(new OpManagerHostConfig());
		File configBase = tomcat.getHost().getConfigBaseFile();
		configBase.mkdirs();
		// This descriptor's file name gives /xml, and its docBase is a folder outside appBase.
		Files.write(new File(configBase, "xml.xml").toPath(),
				("<Context docBase=\"" + folder.newFolder("external") + "\"/>").getBytes());
		tomcat.start();
		try {
			long deadline = System.currentTimeMillis() + 30000;
			// Polls every 100 ms and stops early once all three contexts are started.
			while (started(tomcat) < 3 && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
			assertEquals(3, started(tomcat));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	/**
	 * Counts how many of the expected paths exist as children of the host in the STARTED state. A
	 * path that was never deployed counts as 0.
	 */
	private static int started(Tomcat tomcat) {
		int count = 0;
		for (String path : new String[] { "/dir", "/war", "/xml" }) {
			Container context = tomcat.getHost().findChild(path);
			if (context != null && context.getState() == LifecycleState.STARTED) {
				count++;
			}
		}
		return count;
	}
}
