/*
 * Lists the supported IM channels and parses them from text.
 */
package com.solberix.plugin.dora.im.service.adapter;

/**
 * IM渠道类型。
 */
public enum ImChannelType {
    WECOM,
    FEISHU,
    DINGTALK,
    TEAMS,
    TELEGRAM;

    /**
     * 根据字符串值解析渠道类型。
     *
     * @param value 渠道类型字符串
     * @return 匹配到的渠道类型
     */
    public static ImChannelType fromValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("渠道类型不能为空");
        }
        for (ImChannelType channelType : values()) {
            // Matching ignores case and surrounding whitespace, so " feishu " resolves to FEISHU;
            // a null value or one with no match throws IllegalArgumentException.
            if (channelType.name().equalsIgnoreCase(value.trim())) {
                return channelType;
            }
        }
        throw new IllegalArgumentException("不支持的渠道类型: " + value);
    }
}
