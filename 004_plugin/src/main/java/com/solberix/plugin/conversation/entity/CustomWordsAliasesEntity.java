/*
 * Maps one row of table fine_ai_custom_aliases, pairing a subject id with a sentence and its
 * aliases, each of those two text columns holding up to 4000 characters. The id is whatever the
 * caller passes in, stored through the inherited setId.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_custom_aliases")
public class CustomWordsAliasesEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;
    @Column(name = "sentence", length = 4000)
    private String sentence;
    @Column(name = "aliases", length = 4000)
    private String aliases;

    public CustomWordsAliasesEntity() {
    }

    /**
     * Arguments run id, subjectId, sentence, aliases. No key is derived here, so whether ids stay
     * unique depends on the caller.
     */
    public CustomWordsAliasesEntity(String id, String subjectId, String sentence, String aliases) {
        this.subjectId = subjectId;
        setId(id);
        this.aliases = aliases;
        this.sentence = sentence;
    }

    public String getAliases() {
        return aliases;
    }

    public void setAliases(String aliases) {
        this.aliases = aliases;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }
}
