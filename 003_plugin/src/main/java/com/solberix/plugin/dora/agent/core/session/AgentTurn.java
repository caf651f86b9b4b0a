package com.solberix.plugin.dora.agent.core.session;

import java.util.List;

/**
 * 单轮对话记录。
 */
@Deprecated
public interface AgentTurn {
    
    /**
     * 回合唯一标识id
     */
    String getTurnId();
    
    /**
     * 用户输入消息
     */
    String getUserMessage();
    
    /**
     * 收集的思考步骤
     */
    List<String> getThoughts();
    
    /**
     * 所有skillAction的执行结果
     */
    List<SkillResult> getSkillResults();
    
    /**
     * 开始时间
     */
    Long getStartTime();
    
    /**
     * 结束时间
     */
    Long getEndTime();
    
    /**
     * 执行状态
     */
    String getStatus();
}
