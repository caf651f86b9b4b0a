/*
 * Maps a tag to the table fine_ai_data_tag. The index on tag_id serves lookups by tag id, and the
 * accessors are written by hand rather than generated.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * A data or semantic tag. tagType is "Data" or "Semantic"; tagIndex orders the tags of a type.
 */
@Entity
@Table(name = "fine_ai_data_tag", indexes = {
	@Index(name = "ai_data_tag_id_index", columnList = "tag_id")
})
public class DataTagEntity extends BaseEntity {

	@Column(name = "tag_id")
	private String tagId;

	@Column(name = "tag_name")
	private String tagName;

	// A length of 65536 lets long descriptions fit where the default column length of 255 would
	// not.
	@Column(name = "tag_desc", length = 65536)
	private String tagDesc;

	@Column(name = "tag_type")
	private String tagType;

	// tagIndex is a primitive int, so a tag built with the no-arg constructor has index 0 until it
	// is set.
	@Column(name = "tag_index")
	private int tagIndex;

	// Required no-arg constructor, which the persistence layer uses when it builds rows by
	// reflection.
	public DataTagEntity() {
	}

	// Fills the five tag fields only. It does not touch the id inherited from BaseEntity, which
	// the caller must handle separately.
	public DataTagEntity(String tagId, String tagName, String tagDesc, String tagType, int tagIndex) {
		this.tagId = tagId;
		this.tagName = tagName;
		this.tagDesc = tagDesc;
		this.tagType = tagType;
		this.tagIndex = tagIndex;
	}

	public String getTagId() {
		return tagId;
	}

	public String getTagName() {
		return tagName;
	}

	public String getTagDesc() {
		return tagDesc;
	}

	public String getTagType() {
		return tagType;
	}

	public int getTagIndex() {
		return tagIndex;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void setTagDesc(String tagDesc) {
		this.tagDesc = tagDesc;
	}

	public void setTagType(String tagType) {
		this.tagType = tagType;
	}

	public void setTagIndex(int tagIndex) {
		this.tagIndex = tagIndex;
	}
}
