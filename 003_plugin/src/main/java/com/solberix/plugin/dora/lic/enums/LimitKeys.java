/*
 * Maps each limit to its license key string, which getKey supplies for looking up that limit's
 * value.
 */
package com.solberix.plugin.dora.lic.enums;

public enum LimitKeys {
    // dora在授权文件中的limit key
    SEAT_SUPER_ADMIN("DORA_SUPER_ADMIN_SEAT"), // 超管席位
    SEAT_AGENT_DEVELOPER("DORA_DEVELOPER_SEAT"), // 开发者席位
    SEAT_AGENT_USER("DORA_USER_SEAT"), // 使用者席位
    AGENT_NUM("DORA_AGENT_NUM_LIMIT"), // 智能体数量限制
    ;

    private final String key;

    LimitKeys(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
