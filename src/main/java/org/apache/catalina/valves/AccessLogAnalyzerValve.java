package org.apache.catalina.valves;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Tomcat's access log valve, which also hands each request to the AccessLogAnalyzer and starts its report.
 */
public class AccessLogAnalyzerValve extends AccessLogValve {
	@Override
	public void log(Request request, Response response, long time) {
		super.log(request, response, time);
		AccessLogAnalyzer.processAccessLog(request, response, time);
	}

	@Override
	protected void startInternal() throws LifecycleException {
		super.startInternal();
		new AccessLogAnalyzer().setUpLogAnalyzer();
	}
}
