// Stand-in for the surrounding server's class of the same name: the probes come from the system property
// "probes", written NAME=IPADDRESS,NAME=IPADDRESS.
package com.me.opmanager.itomee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OpmeeHandler {
	private static OpmeeHandler instance = new OpmeeHandler();

	public static OpmeeHandler getInstance() {
		return instance;
	}

	public List<HashMap> getProbeList() {
		List<HashMap> probes = new ArrayList<HashMap>();
		for (String probe : System.getProperty("probes", "").split(",")) {
			int separator = probe.lastIndexOf('=');
			if (separator > 0) {
				HashMap details = new HashMap();
				details.put("NAME", probe.substring(0, separator));
				details.put("IPADDRESS", probe.substring(separator + 1));
				probes.add(details);
			}
		}
		return probes;
	}
}
