/*
 * Example sentence for disambiguation, keyed by sentence, subject and user, which converts to and
 * from the SubjectDisambiguationEntity used for storage. Equality and hashing cover exactly those
 * three fields, so duplicates collapse in hash-based collections.
 */
package com.solberix.plugin.conversation.bean.session;

import com.solberix.plugin.conversation.entity.statistics.SubjectDisambiguationEntity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Objects;

/**
 * 语句消歧的例句
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectSentenceDisambiguationBean {

    /**
     * 不包含语境 对应一行数据
     */
    private String sentence;

    /**
     * 主题ID
     */
    private String subjectId;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * The entity's text becomes sentence.
     */
    public static SubjectSentenceDisambiguationBean fromEntity(SubjectDisambiguationEntity entity){
        return new SubjectSentenceDisambiguationBean(
                entity.getText(),
                entity.getSubjectId(),
                entity.getUserId()
        );
    }

    /**
     * The entity constructor takes subjectId, userId and text in that order, unlike this bean's
     * field order. The fourth argument is always false here.
     */
    public SubjectDisambiguationEntity toEntity(){
        return new SubjectDisambiguationEntity(
                this.subjectId,
                this.userId,
                this.sentence,
                false
        );
    }


    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        // Uses instanceof, so a subclass instance can compare equal. Objects.equals treats two
        // nulls as equal.
        if(!(o instanceof SubjectSentenceDisambiguationBean)) return false;
        SubjectSentenceDisambiguationBean that = (SubjectSentenceDisambiguationBean)o;
        return Objects.equals(sentence, that.sentence) && Objects.equals(subjectId, that.subjectId) && Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal beans always hash the same.
        return Objects.hash(sentence, subjectId, userId);
    }

}
