/*
 * Plain Lombok data bean for one field; fuzzMatch defaults to false and every other field to null.
 */
package com.solberix.plugin.conversation.bean.copilot;

import java.util.List;

import lombok.Data;

/**
 * 发给 AI 服务的一个字段：id、名称、类型、转义名、是否模糊匹配和去重后的枚举值
 */
@Data
public class FieldInfoBean {
    private String id;

    private String name;

    private String type;

    private String transferName;

    private boolean fuzzMatch;

    private List<Object> enums;
}
