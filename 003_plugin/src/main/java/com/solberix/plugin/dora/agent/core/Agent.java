package com.solberix.plugin.dora.agent.core;

import com.solberix.plugin.dora.agent.core.session.AgentContext;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.agent.exception.AgentExecuteRuntimeException;

import java.util.List;

/**
 * Dora智能体核心接口
 *
 */
public interface Agent {

    /**
     * 获取智能体唯一标识
     * @return 唯一标识
     */
    String getId();

    /**
     * 获取智能体名称
     * @return 名称
     */
    String getName();

    /**
     * 获取智能体描述
     * @return 描述
     */
    String getDescription();

    /**
     * 人设 (System Prompt 基准)
     * @return 人设文本
     */
    String getPersona();

    /**
     * 思维方式 (认知策略)
     * @return 思维方式描述
     * @deprecated 保留用于兼容
     */
    @Deprecated
    String getCognitiveStyle();

    /**
     * 技能列表 (Function Calling 定义)
     * @return 技能列表
     */
    List<Skill> getSkills();

    /**
     * 执行智能体
     *
     * @param input 输入
     * @param context 上下文
     * @throws AgentExecuteRuntimeException 执行异常
     */
    void execute(AgentInput input, AgentContext context) throws AgentExecuteRuntimeException;
}
