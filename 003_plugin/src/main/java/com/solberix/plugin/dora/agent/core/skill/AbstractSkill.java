package com.solberix.plugin.dora.agent.core.skill;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * <p> 抽象 Skill 基类 <p>
 * 
 * <p> Skill 将领域能力（领域知识 + 推荐工具）组织在一起的最小单元 <p>
 * <p> 封装领域名称与描述 <p>
 *
 *
 */
@EqualsAndHashCode
@ToString
public abstract  class AbstractSkill implements Skill {


}
