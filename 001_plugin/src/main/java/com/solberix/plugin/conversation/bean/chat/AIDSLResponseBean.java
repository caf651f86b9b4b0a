/*
 * Carries the DSL, the completed query text and the field names of one service response.
 */
package com.solberix.plugin.conversation.bean.chat;

import lombok.Data;

import java.util.List;

/**
 * Automicloud service Response data format
 */
@Data
public class AIDSLResponseBean {
    private String dsl;
    private String completedQuery;
    private List<String> fields;
}
