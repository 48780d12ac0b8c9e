/*
 * Replaces the host's application deployment so that context descriptors, WAR files and
 * directories are deployed one after another on a new background thread rather than on the calling
 * thread.
 */
package org.apache.catalina.startup;

import java.io.File;

public class OpManagerHostConfig extends HostConfig
{
	protected void deployApps() {

		Thread deployThread = new Thread()
		{
			public void run()
			{
				File appBase = host.getAppBaseFile();
				File configBase = host.getConfigBaseFile();
				// The filtered listing of the application base is computed once and reused for
				// both the WAR pass and the directory pass.
				String[] filteredAppPaths = OpManagerHostConfig.super.filterAppPaths(appBase.list());
				OpManagerHostConfig.super.deployDescriptors(configBase, configBase.list());
				OpManagerHostConfig.super.deployWARs(appBase, filteredAppPaths);
				OpManagerHostConfig.super.deployDirectories(appBase, filteredAppPaths);
			}
		};
		// deployApps returns as soon as the thread starts, so deployment may still be running when
		// the caller continues.
		deployThread.start();
			
	}
}
