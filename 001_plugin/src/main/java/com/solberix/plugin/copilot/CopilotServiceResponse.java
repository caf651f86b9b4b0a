/*
 * Wraps a copilot JSON reply and reads its "status", "message", "statusCode" and "data" fields.
 * Data can be read as a typed object, a single key, or a text cleaned of code fences with its
 * curly braces balanced.
 */
package com.solberix.plugin.copilot;

import com.fr.json.JSONObject;

import java.util.Objects;

public class CopilotServiceResponse {

    private final JSONObject response;

    public CopilotServiceResponse(JSONObject response) {
        this.response = response;
    }

    public boolean isError() {
        return Objects.equals(response.optString("status"), "error");
    }

    /**
     * Objects.equals with the boxed literal true matches only a Boolean true, not the string
     * "true".
     */
    public boolean isMatch() {
        JSONObject data = response.optJSONObject("data");
        return data != null && Objects.equals(data.opt("match"), true);
    }

    public String getErrorMessage() {
        return response.optString("message", "");
    }

    /**
     * Re-serialises the "data" object and parses it into the given class; returns null when "data"
     * is missing or not an object.
     */
    public <T> T getData(Class<T> clazz) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }
        return CopilotUtils.parse(data.toString(), clazz);
    }

    /**
     * Reads "data" as text and strips fences and repairs braces before returning it.
     */
    public String getData() {
        String data = response.getString("data");
        if (data == null) {
            return null;
        }
        return reformatData(data);
    }

    public String getStatusCode() {
        return response.optString("statusCode");
    }

    /**
     * The cast is unchecked, so a type mismatch only surfaces where the caller assigns the result.
     */
    public <T> T getDataValue(String key) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }
        return (T) data.get(key);
    }

    /**
     * Strips ```json or ``` fences, then balances braces. Example: "```json{"a":1}}```" drops 7
     * and 3 characters to give {"a":1}}, with 1 open and 2 close braces, so one trailing } is
     * removed.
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
        // Counting the original text gives the same totals, since fences contain no braces.
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == '{') {
                openBracket++;
            } else if (data.charAt(i) == '}') {
                closeBracket++;
            }
        }
        // Trimming stops at the first trailing character that is not }, so surplus braces
        // elsewhere remain.
        while (closeBracket > openBracket && reformatData.charAt(reformatData.length() - 1) == '}') {
            reformatData.delete(reformatData.length() - 1, reformatData.length());
            closeBracket--;
        }
        // Missing closers are appended at the end; {"a":{"b":1} has 2 open and 1 close brace, so
        // one } is added.
        while (closeBracket < openBracket) {
            reformatData.append('}');
            openBracket--;
        }
        return reformatData.toString();
    }
}
