package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.jetbrains.annotations.Nullable;

/**
 * 跟随维度分析属性获取
 */
@Data
@AllArgsConstructor
public class AttachDimensionBehaviour {
    /**
     * 维度名称
     */
    @Nullable
    private final String dimensionName;
    /**
     * 维度所属表名
     */
    private final String dimensionTableName;
    /**
     * 分析属性
     */
    private final AnalysisBehaviour analysisBehaviour;
}
