/*
 * One cause element, with id and label attributes and optional nested subcause elements, each read
 * into a SubCauseLabel with its own id and label.
 */
package com.tallevio.cmobile.utils;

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

    @ElementList(entry="subcause", inline=true, required=false)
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
        // Subcauses are optional in the XML, so the list may be null after parsing. It is then
        // replaced with an empty list, so callers can always iterate it.
        if (subCauses == null) {
            subCauses = new ArrayList<>();
        }
        return subCauses;
    }

    /**
     * Indexes the subcauses by id on the first call, so entries added through getSubCauses
     * afterwards are not found. A duplicate id keeps the last entry, and an unknown id returns
     * null.
     */
    public SubCauseLabel getCause(int id){
        if (subCausesMap == null){
            subCausesMap = new HashMap<>();
            for (SubCauseLabel subCause : getSubCauses()) {
                subCausesMap.put(subCause.getId(), subCause);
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

        public SubCauseLabel() {
            super();
        }

        public int getId() {
            return id;
        }
        public void setId(int id) {
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return "SubCauseLabel [id=" + id + ", label=" + label + "]";
        }

    }
}
