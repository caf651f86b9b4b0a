/*
 * Lombok data holder. iconIndex and index are boxed Integers, so either may be null.
 */
package com.solberix.plugin.conversation.dto.home;

import lombok.Data;

/**
 * 首页自定义的推荐卡片：id、名称、图标序号和卡片序号
 */
@Data
public class CustomRecommendCardDTO {

    private String id;
    private String name;
    private Integer iconIndex;
    private Integer index;
}
