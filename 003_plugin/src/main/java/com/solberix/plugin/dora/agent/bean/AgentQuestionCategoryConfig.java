/*
 * Plain builder-style value for one question-library category; questions is a flat list of
 * strings.
 */
package com.solberix.plugin.dora.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 智能体问题库的一个分类：分类 id、名称与推荐问题。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentQuestionCategoryConfig {

    private String id;

    private String name;

    private List<String> questions;
}
