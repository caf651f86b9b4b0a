/*
 * Static JPA metamodel for CustomWordsAliasesEntity. The persistence provider fills these
 * attributes at startup so criteria queries can name the sentence, aliases and subjectId columns
 * with type checking instead of string literals.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomWordsAliasesEntity.class)
public abstract class CustomWordsAliasesEntity_ extends BaseEntity_ {

    public static volatile SingularAttribute<CustomWordsAliasesEntity, String> sentence;
    public static volatile SingularAttribute<CustomWordsAliasesEntity, String> aliases;
    public static volatile SingularAttribute<CustomWordsAliasesEntity, String> subjectId;

}
