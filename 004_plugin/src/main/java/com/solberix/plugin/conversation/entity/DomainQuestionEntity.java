/*
 * Maps one row of fine_ai_domain_question, linking a domain question to one child question under a
 * subject. The full constructor derives the id from all three values, so building the same triple
 * again produces the same id and so addresses the same row.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_domain_question")
public class DomainQuestionEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;
    @Column(name = "domain_question")
    private String domainQuestion;
    @Column(name = "child_question")
    private String childQuestion;

    public DomainQuestionEntity() {
    }

    public DomainQuestionEntity(String subjectId, String domainQuestion, String childQuestion) {
        setId(getId(subjectId, domainQuestion, childQuestion));
        this.subjectId = subjectId;
        this.domainQuestion = domainQuestion;
        this.childQuestion = childQuestion;
    }

    public String getDomainQuestion() {
        return domainQuestion;
    }

    public void setDomainQuestion(String domainQuestion) {
        this.domainQuestion = domainQuestion;
    }

    public String getChildQuestion() {
        return childQuestion;
    }

    public void setChildQuestion(String childQuestion) {
        this.childQuestion = childQuestion;
    }

    /**
     * Joins the three values with hyphens and then deletes every space character, e.g. (s1, total
     * sales, sales by region) gives s1-totalsales-salesbyregion. Questions that differ only in
     * spaces therefore share an id, and a null argument appears as the text null.
     */
    private static String getId(String subjectId, String domainQuestion, String childQuestion) {
        return String.format("%s-%s-%s", subjectId, domainQuestion, childQuestion).replaceAll(" ", "");
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}
