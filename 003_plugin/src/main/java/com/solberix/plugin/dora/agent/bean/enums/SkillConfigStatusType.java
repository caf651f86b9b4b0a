package com.solberix.plugin.dora.agent.bean.enums;

/**
 * 技能状态类型枚举
 * <p>
 * 定义技能的状态：待确认、已确认。
 * 待确认表示需要用户确认的状态。
 * 已确认表示用户已确认并允许执行。
 */
public enum SkillConfigStatusType {
    /**
     * 待确认状态
     * 表示需要用户确认的状态
     */
    PENDING,
    
    /**
     * 已确认状态
     * 表示用户已确认并允许执行此技能
     */
    COMPLETED
}
