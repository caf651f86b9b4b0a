package com.fr.web.struct.category;

/**
 * Host stand-in: the BI platform's FileType, with only the members the plug-in calls.
 */
public enum FileType {
    CLASS
}
