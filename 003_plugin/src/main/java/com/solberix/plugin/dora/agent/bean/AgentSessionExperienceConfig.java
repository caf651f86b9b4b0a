/*
 * Lombok bean holding session options: multi-turn and first-round recommendation switches plus
 * question categories. The switches are boxed Booleans that may be null, so readers should
 * null-check before unboxing.
 */
package com.solberix.plugin.dora.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AgentSessionExperienceConfig {
    /**
     * 是否开启多轮对话
     */
    private Boolean multiTurnEnabled;

    /**
     * 是否开启首轮引导推荐
     */
    private Boolean firstRoundRecommendationEnabled;

    /**
     * 问题库分类配置
     */
    private List<AgentQuestionCategoryConfig> categories;
}
