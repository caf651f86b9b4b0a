/*
 * Maps the resource kinds a query can reference to lowercase string codes and parses those codes
 * back into the enum.
 */
package com.solberix.plugin.dora.agent.core.session;

public enum QueryResourceReferenceType {

    REPORT("report"),
    HTML("html"),
    EXCEL("excel");

    private final String code;

    QueryResourceReferenceType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Trims the input and matches it, ignoring case, against either the code or the constant name;
     * for example " Excel " returns EXCEL. Null input or no match returns null, not an exception.
     */
    public static QueryResourceReferenceType fromCode(String code) {
        if (code == null) {
            return null;
        }
        String value = code.trim();
        for (QueryResourceReferenceType resourceReferenceType : values()) {
            if (resourceReferenceType.code.equalsIgnoreCase(value)) {
                return resourceReferenceType;
            }
            if (resourceReferenceType.name().equalsIgnoreCase(value)) {
                return resourceReferenceType;
            }
        }
        return null;
    }
}
