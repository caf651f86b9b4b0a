package com.solberix.common.api.result;

import java.util.List;

/**
 * Host stand-in: the BI platform's StringControlResult, with only the members the plug-in calls.
 */
public class StringControlResult {
    private List<String> value;
    private boolean hasNext;

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
}
