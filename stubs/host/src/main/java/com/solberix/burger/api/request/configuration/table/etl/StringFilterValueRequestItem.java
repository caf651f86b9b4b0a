package com.solberix.burger.api.request.configuration.table.etl;

import java.util.List;

/**
 * Host stand-in: the BI platform's StringFilterValueRequestItem, with only the members the plug-in calls.
 */
public class StringFilterValueRequestItem {
    private List<String> keywords;
    private List<Object> selectedValues;
    private int times;

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public List<Object> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(List<Object> selectedValues) {
        this.selectedValues = selectedValues;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }
}
