/*
 * String error codes that the tag service raises through AgentTagException for invalid requests,
 * missing tags, duplicate names and over-long tag names.
 */
package com.solberix.plugin.dora.agent.service.tag;

public final class AgentTagErrorCode {
    public static final String REQUEST_INVALID = "81216008";
    public static final String TAG_NOT_FOUND = "81216009";
    public static final String GROUP_DUPLICATE = "81216010";
    public static final String TAG_DUPLICATE = "81216011";
    public static final String TAG_NAME_TOO_LONG = "81216012";

    private AgentTagErrorCode() {
    }
}
