/*
 * Converts recommend card settings between the bean and its entity, which stores the card type as
 * the enum's name string.
 */
package com.solberix.plugin.conversation.bean.card;

import com.solberix.plugin.conversation.dto.card.CardType;
import com.solberix.plugin.conversation.entity.card.RecommendCardEntity;

import lombok.Data;

/**
 * 推荐卡片配置
 */
@Data
public class RecommendCardBean {

    private String id;
    private String name;
    private Integer iconIndex;
    private CardType cardType;
    /**
     * 卡片序号
     */
    private Integer index;

    public static RecommendCardBean fromRecommendCardBean(RecommendCardEntity entity) {
        RecommendCardBean bean = new RecommendCardBean();
        bean.setId(entity.getId());
        bean.setName(entity.getName());
        bean.setIconIndex(entity.getIconIndex());
        // valueOf throws IllegalArgumentException when the stored string names no CardType
        // constant; a null stored type stays null.
        bean.setCardType(entity.getCardType() == null ? null : CardType.valueOf(entity.getCardType()));
        bean.setIndex(entity.getIndex());
        return bean;
    }

    public RecommendCardEntity toEntity() {
        RecommendCardEntity entity = new RecommendCardEntity();
        entity.setId(id);
        entity.setName(name);
        entity.setIconIndex(iconIndex);
        // name() writes the exact constant name that valueOf reads back in fromRecommendCardBean.
        entity.setCardType(cardType == null ? null : cardType.name());
        entity.setIndex(index);
        return entity;
    }
}
