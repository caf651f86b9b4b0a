package com.fr.base.core;

/**
 * Host stand-in: the BI platform's ParseResult, with only the members the plug-in calls.
 */
public class ParseResult {

    private final String boundary;

    public ParseResult(String boundary) {
        this.boundary = boundary;
    }

    /**
     * The multipart boundary line, with its leading "--".
     */
    public String getBoundary() {
        return boundary;
    }
}
