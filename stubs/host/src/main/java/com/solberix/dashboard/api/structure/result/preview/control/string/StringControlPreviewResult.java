package com.solberix.dashboard.api.structure.result.preview.control.string;

/**
 * Host stand-in: the BI platform's StringControlPreviewResult, with only the members the plug-in calls.
 */
public class StringControlPreviewResult<T> {
    private boolean hasNext;

    public boolean isHasNext() {
        return hasNext;
    }
}
