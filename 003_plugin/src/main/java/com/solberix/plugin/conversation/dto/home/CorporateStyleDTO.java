/*
 * Lombok data holder with generated getters and setters. Every field is a String and may be null.
 */
package com.solberix.plugin.conversation.dto.home;

import lombok.Data;

/**
 * 企业风格配置：名称、图标、欢迎标题和欢迎语
 */
@Data
public class CorporateStyleDTO {

    private String name;
    /**
     * 图标内容，为空时删除已存的图标
     */
    private String icon;
    private String welcomeTitle;
    private String welcomeMessage;
}
