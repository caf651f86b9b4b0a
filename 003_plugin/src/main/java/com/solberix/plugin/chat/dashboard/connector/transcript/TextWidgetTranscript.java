/*
 * Lombok data holder whose three string fields start as null until set.
 */
package com.solberix.plugin.chat.dashboard.connector.transcript;

import lombok.Data;

/**
 * @description: 文本组件：id、名称与文本内容
 */
@Data
public class TextWidgetTranscript {
    private String id;

    private String name;

    private String text;
}
