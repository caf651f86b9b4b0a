package com.solberix.plugin.conversation.service;

import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.type.ChartType;

import org.jetbrains.annotations.Nullable;

/**
 * 图表类型推荐接口：按意图、意图状态、指定的图表类型和主题的字段信息决定结果的图表类型
 */
public interface ChartTypeService {

    /**
     * 主题中含非可加指标时为明细表，否则同 {@link #getChartType(String, IntentionStatus, Intention)}
     */
    ChartType getChartType(@Nullable SubjectSchemaBean subjectSchemaBean, @Nullable String chartTypeStr,
                           IntentionStatus status, Intention intention);

    /**
     * 模型主题中含非可加指标时为明细表，否则同 {@link #getChartType(String, IntentionStatus, Intention)}
     */
    ChartType getChartType(@Nullable SubjectModelSchemaBean modelSchemaBean, @Nullable String chartTypeStr,
                           IntentionStatus status, Intention intention);

    /**
     * 主题中含非可加指标时为明细表，否则按意图推荐
     */
    ChartType getChartType(@Nullable SubjectSchemaBean subjectSchemaBean, IntentionStatus status, Intention intention);

    /**
     * 指定了图表类型时用指定的类型，否则按意图推荐
     */
    ChartType getChartType(@Nullable String chartTypeStr, IntentionStatus status, Intention intention);

    /**
     * 按意图推荐图表类型
     */
    ChartType getChartType(IntentionStatus status, Intention intention);
}
