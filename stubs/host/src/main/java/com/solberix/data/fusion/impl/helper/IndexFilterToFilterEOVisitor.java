package com.solberix.data.fusion.impl.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's IndexFilterToFilterEOVisitor, with only the members the plug-in calls.
 * Turns an index filter into a formula condition, with fields written by their formula parameter ids.
 */
public class IndexFilterToFilterEOVisitor {

    private final Map<String, String> toParams;

    public IndexFilterToFilterEOVisitor(Map<String, String> toParams) {
        this.toParams = toParams == null ? new HashMap<>() : toParams;
    }

    public Map<String, String> getToParams() {
        return toParams;
    }
}
