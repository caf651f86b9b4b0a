package com.solberix.common.impl.desensitization.parser;

/**
 * Host stand-in: the BI platform's NonDesensitizationParser, with only the members the plug-in calls.
 */
public class NonDesensitizationParser implements DesensitizationParser {
    /**
     * Leaves the data as it is.
     */
    @Override
    public Object convertObject(Object data) {
        return data;
    }
}
