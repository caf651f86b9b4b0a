/*
 * Maps a link row in fine_ai_item_to_tag that ties an item of a given type to a tag. No uniqueness
 * constraint is declared, so one tag can link many items and one item many tags. tag_id and
 * item_type are indexed, but item_id is not.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_item_to_tag", indexes = {
	@Index(name = "ai_tag_id_index", columnList = "tag_id"),
	@Index(name = "ai_tag_item_type_index", columnList = "item_type")
})
public class ItemToTagEntity extends BaseEntity {

	@Column(name = "item_id")
	private String itemId;

	@Column(name = "tag_id")
	private String tagId;

	// Says what kind of item itemId refers to, since ids of different kinds share this one table;
	// the value is free text.
	@Column(name = "item_type")
	private String itemType;

	public String getItemId() {
		return itemId;
	}

	public String getTagId() {
		return tagId;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
}
