/*
 * Converts a user's subject-word disambiguation between this bean and its persisted entity,
 * nesting the subject id and word in a SubjectWordAmbiguity.
 */
package com.solberix.plugin.conversation.bean.session;

import com.solberix.plugin.conversation.entity.statistics.SubjectDisambiguationEntity;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubjectWordDisambiguationBean {
    private SubjectWordAmbiguity ambiguityWords;
    private String userId;

    /**
     * Maps the entity's text to the word; a null entity yields null rather than an empty bean.
     */
    public static SubjectWordDisambiguationBean fromEntity(SubjectDisambiguationEntity entity) {
        if (entity == null) {
            return null;
        }
        SubjectWordDisambiguationBean bean = new SubjectWordDisambiguationBean();
        SubjectWordAmbiguity subjectWordAmbiguity = new SubjectWordAmbiguity();
        subjectWordAmbiguity.setSubjectId(entity.getSubjectId());
        subjectWordAmbiguity.setWord(entity.getText());
        bean.setAmbiguityWords(subjectWordAmbiguity);
        bean.setUserId(entity.getUserId());
        return bean;
    }

    /**
     * Needs ambiguityWords set, else NullPointerException; the no-args constructor leaves it null.
     */
    public SubjectDisambiguationEntity toEntity() {
        SubjectDisambiguationEntity entity = new SubjectDisambiguationEntity();
        entity.setSubjectId(this.ambiguityWords.getSubjectId());
        entity.setText(this.ambiguityWords.getWord());
        entity.setUserId(this.userId);
        // Marks the record as a word disambiguation; fromEntity does not read this flag back.
        entity.setWord(true);
        return entity;
    }

}
