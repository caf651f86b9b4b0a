/*
 * Per-field load settings: field id, pre-load type, maximum value length, and whether enum values
 * are fetched.
 */
package com.solberix.plugin.conversation.load.plan;

import com.solberix.plugin.conversation.type.FieldPreLoadType;

/**
 * 字段加载计划
 *
 */
public interface FieldLoadPlan {

    String getFieldId();

    FieldPreLoadType getLoadPlan();

    int getDataLengthLimit();

    boolean willLoadEnum();
}
