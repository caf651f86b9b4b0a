package com.solberix.plugin.dora.agent.core.skill;

/**
 * <p> 技能选择策略 <p>
 * <p>
 * 定义如何从技能注册表中选择合适的技能
 * <p>
 *
 * 用户想让 LLM 生成报表，技能选择器就要选择一个加载有“报表生成”工具的技能来提供服务。其就是一个路由器，核心决策逻辑推荐结合 LLM 大模型实现
 * 用户要求查询学生信息，就要路由到一个加载有“SQL 查询”技能的技能来处理用户消息
 */
@Deprecated
public interface SkillChoiceStrategy {
}
