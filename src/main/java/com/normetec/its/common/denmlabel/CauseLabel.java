/*
 * Models one cause entry with id and label attributes and optional nested subcause entries, each
 * with its own id and label. Subcauses are found by id through a map built on the first lookup
 * from the subcause list.
 */
package com.normetec.its.common.denmlabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class CauseLabel {
	@Attribute
	private int id;
	@Attribute
	private String label;
	@ElementList(entry = "subcause", inline = true, required = false)
	private List<SubCauseLabel> subCauses;

	private Map<Integer, SubCauseLabel> subCausesMap;

	public String getLabel() {
		return label;
	}

	public int getId() {
		return id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<SubCauseLabel> getSubCauses() {
		// With required = false, a cause with no subcause elements leaves the list null, so it is
		// replaced by an empty list and neither callers nor the lookup below see null.
		if (subCauses == null) {
			subCauses = new ArrayList<>();
		}

		return subCauses;
	}

	public SubCauseLabel getCause(int id) {
		// Returns null for an unknown id; the map is cached, so subcauses added to the list after
		// the first lookup are never found.
		if (subCausesMap == null) {
			subCausesMap = new HashMap<>();
			for (SubCauseLabel scl : getSubCauses()) {
				subCausesMap.put(scl.getId(), scl);
			}
		}
		return subCausesMap.get(id);
	}

	@Override
	public String toString() {
		return "CauseLabel [id=" + id + ", label=" + label + ", subCauses=" + subCauses + "]";
	}

	public static class SubCauseLabel {
		@Attribute
		private int id;
		@Attribute
		private String label;

		public int getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public void setId(int id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return "SubCauseLabel [id=" + id + ", label=" + label + "]";
		}
	}
}
