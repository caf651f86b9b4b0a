package com.solberix.common.impl.desensitization.parser;

/**
 * Host stand-in: the BI platform's DesensitizationParser, with only the members the plug-in calls.
 */
public interface DesensitizationParser {
    Object convertObject(Object data);
}
