/*
 * Two scope constants and a lenient parser.
 */
package com.solberix.plugin.dora.auth.enums;

import com.fr.stable.StringUtils;

/**
 * 资源的可见范围；为空或无法识别时按 PUBLIC 处理。
 */
public enum DoraResourceScope {
    /** 仅自己可见 */
    SELF,
    /** 公开资源 */
    PUBLIC;

    public static DoraResourceScope parser(String scope) {
        if (StringUtils.isEmpty(scope)) {
            return PUBLIC;
        }
        for (DoraResourceScope value : values()) {
            // Input is trimmed and compared case-insensitively, so " self " gives SELF, while
            // "private" gives PUBLIC.
            if (value.name().equalsIgnoreCase(scope.trim())) {
                return value;
            }
        }
        return PUBLIC;
    }
}
