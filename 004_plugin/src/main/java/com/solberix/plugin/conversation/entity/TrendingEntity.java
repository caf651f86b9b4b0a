/*
 * Persistent row of the fine_ai_trending table. Each row holds one query text for a subject,
 * together with a numeric position kept in query_order.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;

import java.util.UUID;

@Entity
@Table(name = "fine_ai_trending")
public class TrendingEntity extends BaseEntity {

	@Column(name = "subject_id")
	private String subjectId;

	@Column(name = "query")
	private String query;

	@Column(name = "query_order")
	private Integer queryOrder;

	public TrendingEntity(String subjectId, String query, int order) {
		// Only this constructor assigns an id, and it uses a fresh random UUID string each time.
		// The no-argument constructor leaves the id for the persistence layer or a setId call.
		this.setId(UUID.randomUUID().toString());
		this.subjectId = subjectId;
		this.query = query;
		queryOrder = order;
	}

	public TrendingEntity() {

	}


	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public int getQueryOrder() {
		// A null query_order reads as -1 instead of failing when the Integer is unboxed. For
		// example, an untouched no-argument instance returns -1.
		return queryOrder == null ? -1 : queryOrder;
	}

	public void setQueryOrder(int queryOrder) {
		this.queryOrder = queryOrder;
	}
}
