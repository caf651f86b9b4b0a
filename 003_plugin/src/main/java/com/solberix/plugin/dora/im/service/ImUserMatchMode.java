/*
 * Lists the three user match modes and parses a mode from text.
 */
package com.solberix.plugin.dora.im.service;

public enum ImUserMatchMode {
    NAME,
    MANUAL,
    MOBILE;

    /**
     * Null yields NAME. Other text is trimmed and compared without case, so " mobile " gives
     * MOBILE. Unknown text throws IllegalArgumentException.
     */
    public static ImUserMatchMode fromValue(String value) {
        if (value == null) {
            return NAME;
        }
        for (ImUserMatchMode matchMode : values()) {
            if (matchMode.name().equalsIgnoreCase(value.trim())) {
                return matchMode;
            }
        }
        throw new IllegalArgumentException("不支持的用户匹配模式: " + value);
    }

}
