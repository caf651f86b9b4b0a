/*
 * Lombok data holder. The all-args order is questionList, type, name, iconIndex, and iconIndex is
 * a boxed Integer that may be null.
 */
package com.solberix.plugin.conversation.dto.card;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 返回给前端的一张推荐卡片：卡片中的推荐问句、卡片类型、名称和图标序号
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RecommendCardDTO {

    private List<QuerySentence> questionList;
    private CardType type;
    private String name;
    private Integer iconIndex;
}
