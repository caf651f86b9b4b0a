/*
 * Maps a row of fine_ai_custom_aliases, which links a sentence to its aliases within a subject and
 * carries a global flag. Both text columns allow 4000 characters. The full constructor sets the
 * inherited id along with the fields. The no-argument constructor leaves every field null for JPA
 * to fill.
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

    @Column(name = "global")
    private Boolean global;

    public CustomWordsAliasesEntity() {
    }

    /**
     * global is a primitive here but the field is a Boolean, so this path always stores true or
     * false; only the setter can store null.
     */
    public CustomWordsAliasesEntity(String id, String subjectId, String sentence, String aliases, boolean global) {
        this.subjectId = subjectId;
        setId(id);
        this.aliases = aliases;
        this.sentence = sentence;
        this.global = global;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public void setAliases(String aliases) {
        this.aliases = aliases;
    }

    public void setGlobal(Boolean global) {
        this.global = global;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getSentence() {
        return sentence;
    }

    public String getAliases() {
        return aliases;
    }

    public Boolean getGlobal() {
        return global;
    }
}
