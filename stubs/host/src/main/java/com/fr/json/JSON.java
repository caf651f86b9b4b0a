package com.fr.json;

/**
 * Host stand-in: the BI platform's JSON, with only the members the plug-in calls.
 */
public interface JSON {
    /**
     * The kinds of JSON text that JSONFactory.createJSON reads.
     */
    int OBJECT = 0;
    int ARRAY = 1;
}
