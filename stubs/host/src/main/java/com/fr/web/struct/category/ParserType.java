package com.fr.web.struct.category;

/**
 * Host stand-in: the BI platform's ParserType, with only the members the plug-in calls.
 */
public enum ParserType {
    DYNAMIC
}
