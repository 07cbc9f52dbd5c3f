/*
 * Root of the causes XML document: Simple XML fills the list from the inline cause elements, and
 * getCause indexes that list by id.
 */
package com.tallevio.cmobile.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="causeFile")
public class CauseFile {

    @ElementList(entry="cause", inline=true)
    private List<CauseLabel> causes;

    private Map<Integer, CauseLabel> causesMap;

    public List<CauseLabel> getCauses() {
        return causes;
    }

    /**
     * The index is built from the list on the first call only. A duplicate id keeps the last
     * entry, and an unknown id returns null.
     */
    public CauseLabel getCause(int id) {
        if (causesMap == null){
            causesMap = new HashMap<>();
            for (CauseLabel cause : causes){
                causesMap.put(cause.getId(), cause);
            }
        }
        return causesMap.get(id);
    }

    @Override
    public String toString() {
        return "CauseFile [causes=" + causes + "]";
    }

}
