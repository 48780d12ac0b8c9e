/*
 * Gathers request statistics through static calls to processAccessLog and, on a 12-hour timer,
 * logs top-ten summaries before resetting every tally. Each request increments a total, a success
 * or failure tally keyed by URI (404s separately, other failures keyed by status plus URI) and a
 * tally per client address; slow requests also update a per-URI delay count and maximum delay.
 * setUpLogAnalyzer starts the timer, whose task runs processAndPrintLogs while holding the class
 * lock that the synchronized static helpers also take. Each report sorts a map by descending
 * value, keeps the first ten entries and logs them.
 */
package org.apache.catalina.valves;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Handles the Collection of Requests and analyzes the requests and provides statistics.
 *
 */
public class AccessLogAnalyzer {
	static Map failedResponses = new HashMap();
	static Map succeededResponses = new HashMap();
	static Map delayedResponsesCount = new HashMap();
	/**
	 * Maps a URI to the largest delay seen in the current period as a Long; the other maps hold
	 * Integer counts.
	 */
	static Map delayedResponses = new HashMap();
	static Map notFoundResponses = new HashMap();
	static Map clientRequests = new HashMap();
	/**
	 * These atomic counters are updated without the class lock and are reset to zero by
	 * cleanupValues.
	 */
	static AtomicInteger receivedRequests = new AtomicInteger(0);
	static AtomicInteger failedRequests = new AtomicInteger(0);

	public static void processAccessLog(Request request, Response response,
			long time) {
		String reqUri = request.getRequestURI();
		int status = response.getCoyoteResponse().getStatus();
		receivedRequests.getAndIncrement();

		// Only 200 and 101 count as success; every other status, including redirects, is handled
		// as a failure.
		if (status == 200
				|| status == 101) {
			checkAndIterateMapCount(succeededResponses, reqUri);
		} else {
			storeFailedRequests(status, reqUri);
		}

		checkAndIterateMapCount(clientRequests, request.getRemoteAddr()
				.toString());

		// The limit is strict: a time of 1500 is recorded, while exactly 1000 is not.
		if (time > 1000L) {
			storeDelayedRequests(time, reqUri);
		}

	}

	private static void storeFailedRequests(int status, String reqUri) {
		failedRequests.getAndIncrement();
		if (status == 404) {
			checkAndIterateMapCount(notFoundResponses, reqUri);
		} else {
			checkAndIterateMapCount(failedResponses, status + " :: "
					+ reqUri);
		}
	}

	/**
	 * Keeps the maximum per URI: with 2000 stored, a new 1500 is counted but returns early, while
	 * 2500 replaces it.
	 */
	private static synchronized void storeDelayedRequests(long time, String reqUri) {
		checkAndIterateMapCount(delayedResponsesCount, reqUri);
		if (delayedResponses.get(reqUri) != null
				&& (Long) delayedResponses.get(reqUri) > time) {
			return;
		}
		delayedResponses.put(reqUri, time);
	}

	/**
	 * Being static and synchronized, this locks on AccessLogAnalyzer.class, the same lock the
	 * timer task holds. A missing key starts from 0, so a first hit stores 1.
	 */
	private static synchronized void checkAndIterateMapCount(Map map, String key) {
		int val = 0;
		if (map.get(key) != null) {
			val = (Integer) map.get(key);
		}
		map.put(key, val + 1);
	}

	public void setUpLogAnalyzer() {
		Timer timer = new Timer("LogAnalyzer_Timer");
		// 1000 * 60 * 60 * 12 is 43,200,000 ms, or 12 hours; the first run comes after 2 minutes.
		long timePeriod = 1000 * 60 * 60 * 12L;
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				synchronized (AccessLogAnalyzer.class) {
					processAndPrintLogs();
				}
			}
		}, 2 * 60 * 1000L, timePeriod);
	}

	private void generateResultMap(Map mapToBeSorted) {
		generateResultMap(mapToBeSorted, false);
	}
	/**
	 * Same top-ten selection as generateResultMap, but for Long delay values and without client
	 * name lookup.
	 */
	private void generateLongResultMap(Map mapToBeSorted) {
		if (mapToBeSorted == null || mapToBeSorted.isEmpty()) {
			return;
		}
		List<Map.Entry<String, Long>> list = new LinkedList(
				mapToBeSorted.entrySet());
		Collections.sort(list,
				new Comparator<Map.Entry<String, Long>>() {
					public int compare(Map.Entry<String, Long> o1,
							Map.Entry<String, Long> o2) {
						return (o2.getValue()).compareTo(o1.getValue());
					}
				});
		Map<String, Long> sortedMap = new LinkedHashMap<String, Long>();
		int i =0;
		for (Map.Entry<String, Long> entry : list) {
			sortedMap.put(entry.getKey(), entry.getValue());
			// The loop breaks after the tenth entry is added, when i has reached 9.
			if(i >= 9){break;}else{i++;}
		}
		printTopResponses(sortedMap);
	}

	private void generateResultMap(Map mapToBeSorted, boolean isClientDetails) {
		if (mapToBeSorted == null || mapToBeSorted.isEmpty()) {
			return;
		}
		List<Map.Entry<String, Integer>> list = new LinkedList(
				mapToBeSorted.entrySet());
		Collections.sort(list,
				new Comparator<Map.Entry<String, Integer>>() {
					public int compare(Map.Entry<String, Integer> o1,
							Map.Entry<String, Integer> o2) {
						return (o2.getValue()).compareTo(o1.getValue());
					}
				});
		Map<String, Integer> sortedMap = new LinkedHashMap<String, Integer>();
		int i = 0;
		// On a central install, client addresses that match a probe's IPADDRESS are logged under
		// that probe's NAME; other addresses are logged unchanged.
		if (isClientDetails && NmsUtil.isCentral) {

			List<HashMap> probeDetails = OpmeeHandler.getInstance()
					.getProbeList();
			Map probeNamevsIP = new HashMap();

			for (HashMap probe : probeDetails) {
				probeNamevsIP.put(probe.get("IPADDRESS"), probe.get("NAME"));
			}
			for (Map.Entry<String, Integer> entry : list) {
				if(probeNamevsIP.get(entry.getKey()) == null ) {
					sortedMap.put(entry.getKey(), entry.getValue());
				} else {sortedMap.put((String) probeNamevsIP.get(entry.getKey()), entry.getValue());}
				
				if (i >= 9) {
					break;
				} else {
					i++;
				}
			}
		} else {
			for (Map.Entry<String, Integer> entry : list) {
				sortedMap.put(entry.getKey(), entry.getValue());
				if (i >= 9) {
					break;
				} else {
					i++;
				}
			}
		}
		printTopResponses(sortedMap);
	}

	private void processAndPrintLogs() {
		// When DEBUGPRINTS is exactly "false", the tallies are still cleared so they do not pile
		// up; any other value, or none, prints the report.
		if("false".equals(OpManagerServerUtil.systemSettingsProps.get("DEBUGPRINTS"))) {
			cleanupValues();
			return;
		}
		NmsLogMgr.perfTracker.log("Performance data for the last 12 hours",
				1);
		// Integer division over the 12-hour period, so 30 requests shows as 2 per hour.
		NmsLogMgr.perfTracker.log("Total Requests Received per hour : "
				+ receivedRequests.get() / 12, 1);

		NmsLogMgr.perfTracker.log("Total  Failed  Requests per hour : "
				+ failedRequests.get() / 12, 1);

		NmsLogMgr.perfTracker.log(
				"Most requests received from the following Clients :: ",
				1);
		generateResultMap(clientRequests, true);
		
		NmsLogMgr.perfTracker
				.log("___________________________________________________________________________________________________________",
						1);
		NmsLogMgr.perfTracker.log("Top 10 Mostly Failed requests :: ",
				1);
		generateResultMap(failedResponses);

		NmsLogMgr.perfTracker
				.log("___________________________________________________________________________________________________________",
						1);
		NmsLogMgr.perfTracker.log("Top 10 Mostly 404 returned requests :: ",
				1);
		generateResultMap(notFoundResponses);

		NmsLogMgr.perfTracker
				.log("___________________________________________________________________________________________________________",
						1);
		NmsLogMgr.perfTracker.log("Top 10 Mostly Hit requests :: ",
				1);
		generateResultMap(succeededResponses);

		NmsLogMgr.perfTracker
				.log("___________________________________________________________________________________________________________",
						1);
		NmsLogMgr.perfTracker
				.log("Top 10 frequently delayed Responses (>1s) with Count :: ",
						1);
		generateResultMap(delayedResponsesCount);

		NmsLogMgr.perfTracker
				.log("___________________________________________________________________________________________________________",
						1);
		NmsLogMgr.perfTracker
				.log("Top 10 max delayed Responses with most delayed time in ms :: ",
						1);
		generateLongResultMap(delayedResponses);

		NmsLogMgr.perfTracker
				.log("###########################################################################################################\n\n\n",
						1);
		// Resetting after printing makes each report cover only the period since the previous run.
		cleanupValues();
	}

	private void printTopResponses(Map sortedMap) {

		for (Object key : sortedMap.keySet()) {
			// Each logged line shows the count or delay first, then the URI, status plus URI, or
			// client key.
			NmsLogMgr.perfTracker.log(sortedMap.get(key).toString() + "\t\t :: \t" + key,
					1);
		}
	}

	private void cleanupValues() {
		failedResponses.clear();
		succeededResponses.clear();
		delayedResponsesCount.clear();
		delayedResponses.clear();
		notFoundResponses.clear();
		clientRequests.clear();
		receivedRequests.set(0);
		failedRequests.set(0);

	}
}
