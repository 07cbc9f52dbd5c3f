/*
 * Holds the cause entries read from a causeFile XML root and finds one by its numeric id,
 * returning null when no entry has that id.
 */
package com.normetec.its.common.denmlabel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "causeFile")
public class CauseFile {
	@ElementList(entry = "cause", inline = true)
	private List<CauseLabel> causes;

	private Map<Integer, CauseLabel> causesMap;

	public List<CauseLabel> getCauses() {
		return causes;
	}

	public CauseLabel getCause(int id) {
		// The map is built once on first lookup, so changes to the list made afterwards are not
		// seen, and a later entry with a duplicate id replaces an earlier one.
		if (causesMap == null) {
			causesMap = new HashMap<>();
			for (CauseLabel cl : causes) {
				causesMap.put(cl.getId(), cl);
			}
		}
		return causesMap.get(id);
	}

	@Override
	public String toString() {
		return "CauseFile [causes=" + causes + "]";
	}

}
