/*
 * Holds the on/off switches for conversation features and the default conversation mode. It is a
 * Lombok data class with generated accessors, equals, hashCode and toString, plus an all-field
 * constructor and an empty one.
 */
package com.solberix.plugin.copilot.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * @Description 智能对话LLM开闭
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class ConversationLLMEnableBean {
    /**
     * 是否启用FineAI模型
     */
    private boolean modelEnabled;
    /**
     * 智能对话： 是否对提问进行改写
     */
    private boolean rewriteEnabled;
    /**
     * 智能对话： 是否全局开启分析归纳开关
     */
    private boolean analysisSummaryEnabled;
    /**
     * A primitive flag, so it reads false unless it is set.
     */
    private boolean analysisBreakEnabled;

    /**
     * 智能对话： 自动配置图表部分是否开放
     */
    private boolean autoConfigEnabled;
    /**
     * 默认的会话模式
     */
    private String defaultConversationMode;

    /**
     * 结果分析：是否全局启用结果分析
     */
    private boolean resultAnalysisEnabled;
    /**
     * 分析节点描述：是否全局启用分析节点描述
     */
    private boolean autoSubjectDescEnabled;


}
