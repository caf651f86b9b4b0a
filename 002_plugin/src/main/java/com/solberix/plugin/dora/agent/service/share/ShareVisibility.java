/*
 * Two share visibility levels, each stored and exchanged as a lowercase code string.
 */
package com.solberix.plugin.dora.agent.service.share;

import com.fr.third.org.apache.commons.lang3.StringUtils;

/**
 * 分享快照可见性。分享系统只使用平台内分享与公开分享两种语义。
 */
public enum ShareVisibility {

    PLATFORM("platform"),
    PUBLIC("public");

    private final String code;

    ShareVisibility(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean isPublic() {
        return this == PUBLIC;
    }

    /**
     * Matching trims the code and ignores case, so " PUBLIC " gives PUBLIC. Null, blank or unknown
     * codes such as "private" fall back to PLATFORM, so this never returns null and never throws.
     */
    public static ShareVisibility fromCode(String code) {
        if (StringUtils.isNotBlank(code)) {
            String normalizedCode = code.trim();
            for (ShareVisibility visibility : values()) {
                if (visibility.code.equalsIgnoreCase(normalizedCode)) {
                    return visibility;
                }
            }
        }
        return PLATFORM;
    }
}
