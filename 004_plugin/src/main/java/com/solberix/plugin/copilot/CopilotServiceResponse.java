/*
 * Reads the service's JSON reply on demand: "status" and "message" for errors, and "data" as a
 * typed bean through CopilotUtils.parse, as a single keyed value, or as text cleaned of code
 * fences and unbalanced braces. The wrapped object is never changed.
 */
package com.solberix.plugin.copilot;

import com.fr.json.JSONObject;

import java.util.Objects;

public class CopilotServiceResponse {
    private final JSONObject response;

    public CopilotServiceResponse(JSONObject response) {
        this.response = response;
    }

    /**
     * Only the exact status "error" counts; a missing status is not an error.
     */
    public boolean isError() {
        return Objects.equals(response.optString("status"), "error");
    }

    /**
     * True only when "data" is an object whose "match" equals Boolean true. A string "true" does
     * not count.
     */
    public boolean isMatch() {
        JSONObject data = response.optJSONObject("data");
        return data != null && Objects.equals(data.opt("match"), true);
    }

    public String getErrorMessage() {
        return response.optString("message", "");
    }

    public <T> T getData(Class<T> clazz) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }

        return CopilotUtils.parse(data.toString(), clazz);
    }

    public String getData() {
        String data = response.getString("data");
        if (data == null) {
            return null;
        }

        return reformatData(data);
    }

    public <T> T getDataValue(String key) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }
        return (T) data.get(key);
    }

    /**
     * Example: "```json{\"a\":{\"b\":1}" loses its seven-character prefix, then two '{' against
     * one '}' means one '}' is appended. Braces are counted in the unstripped text, and the fences
     * hold none, so the counts match. Extra '}' are removed only while they are the last
     * character.
     */
    private String reformatData(String data) {
        StringBuilder reformatData = new StringBuilder(data);
        if (data.startsWith("```json") && data.endsWith("```")) {
            reformatData = new StringBuilder(data.substring(7, data.length() - 3));
        } else if (data.startsWith("```json")) {
            reformatData = new StringBuilder(data.substring(7));
        } else if (data.startsWith("```") && data.endsWith("```") && data.length() >= 6) {
            reformatData = new StringBuilder(data.substring(3, data.length() - 3));
        } else if (data.endsWith("```")) {
            reformatData = new StringBuilder(data.substring(0, data.length() - 3));
        }

        int openBracket = 0;
        int closeBracket = 0;
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == '{') {
                openBracket++;
            } else if (data.charAt(i) == '}') {
                closeBracket++;
            }
        }

        // remove extra close bracket
        while (closeBracket > openBracket && reformatData.charAt(reformatData.length() - 1) == '}') {
            reformatData.delete(reformatData.length() - 1, reformatData.length());
            closeBracket--;
        }

        while (closeBracket < openBracket) {
            reformatData.append('}');
            openBracket--;
        }

        return reformatData.toString();
    }
}
