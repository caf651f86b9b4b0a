/*
 * Maps one row of fine_ai_recommend_card: a named card with an icon position, a card type, a
 * display order and a chat type. Only chat_type is indexed, so it is the one column with index
 * support for selecting many cards at once; the full constructor takes the id from the caller.
 */
package com.solberix.plugin.conversation.entity.card;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_recommend_card", indexes = {
        @Index(name = "ai_card_type_index", columnList = "chat_type")
})
public class RecommendCardEntity extends BaseEntity {

    // The field name maps to the column card_name and index maps to card_index, so column-level
    // queries must use the prefixed names.
    @Column(name = "card_name")
    private String name;
    @Column(name = "icon_index")
    private Integer iconIndex;
    @Column(name = "card_type")
    private String cardType;
    @Column(name = "card_index")
    private Integer index;
    @Column(name = "chat_type")
    private String chatType;

    // Writes the given id through BaseEntity.setId, so rows built here keep a key chosen by the
    // caller. Because of the parameter order, two Integers and three Strings sit among the
    // arguments, and a swapped pair of the same type still compiles.
    public RecommendCardEntity(String id, String name, Integer iconIndex, String cardType, Integer index,
                               String chatType) {
        this.setId(id);
        this.name = name;
        this.iconIndex = iconIndex;
        this.cardType = cardType;
        this.index = index;
        this.chatType = chatType;
    }

    // The persistence layer needs this no-argument constructor to load rows; every field starts
    // null.
    public RecommendCardEntity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getIconIndex() {
        return iconIndex;
    }

    public void setIconIndex(Integer iconIndex) {
        this.iconIndex = iconIndex;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }
}
