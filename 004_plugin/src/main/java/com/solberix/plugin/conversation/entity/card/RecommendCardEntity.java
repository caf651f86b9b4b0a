/*
 * Persistent row of fine_ai_recommend_card. Each row describes one card by its name, an icon
 * position, a type string and an ordering position.
 */
package com.solberix.plugin.conversation.entity.card;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_recommend_card")
public class RecommendCardEntity extends BaseEntity {

	/**
	 * The Java field is called name, but the column is card_name. Criteria queries go through the
	 * metamodel attribute name, not the column name.
	 */
	@Column(name = "card_name")
	private String name;

	@Column(name = "icon_index")
	private Integer iconIndex;

	@Column(name = "card_type")
	private String cardType;

	/**
	 * This position is stored in card_index. It is a boxed Integer, so getIndex returns null when
	 * the value is unset.
	 */
	@Column(name = "card_index")
	private Integer index;

	/**
	 * The caller supplies the id rather than having one generated, unlike the TrendingEntity
	 * constructor, so the caller decides which row this instance stands for.
	 */
	public RecommendCardEntity(String id, String name, Integer iconIndex, String cardType, Integer index) {
		this.setId(id);
		this.name = name;
		this.iconIndex = iconIndex;
		this.cardType = cardType;
		this.index = index;
	}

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
}
