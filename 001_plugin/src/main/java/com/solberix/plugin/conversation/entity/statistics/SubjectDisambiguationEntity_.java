/*
 * Static metamodel for SubjectDisambiguationEntity. The persistence provider fills these volatile
 * attribute handles so criteria queries can name text, userId, word and subjectId with checked
 * types instead of strings; inherited attributes come from BaseEntity_.
 */
package com.solberix.plugin.conversation.entity.statistics;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SubjectDisambiguationEntity.class)
public abstract class SubjectDisambiguationEntity_ extends BaseEntity_ {

    public static volatile SingularAttribute<SubjectDisambiguationEntity, String> text;
    public static volatile SingularAttribute<SubjectDisambiguationEntity, String> userId;
    public static volatile SingularAttribute<SubjectDisambiguationEntity, Boolean> word;
    public static volatile SingularAttribute<SubjectDisambiguationEntity, String> subjectId;

}
