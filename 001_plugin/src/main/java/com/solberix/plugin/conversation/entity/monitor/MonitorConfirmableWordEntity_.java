/*
 * Static metamodel for MonitorConfirmableWordEntity, giving each persistent field a typed
 * attribute that criteria queries can reference instead of string column names.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

/**
 * The persistence provider fills these static fields when the persistence unit starts; until then
 * they are null.
 */
@StaticMetamodel(MonitorConfirmableWordEntity.class)
public abstract class MonitorConfirmableWordEntity_ extends BaseEntity_ {
    /**
     * Typed as Boolean because metamodel attribute types are boxed, even though the entity field
     * is a primitive boolean.
     */
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, Boolean> ignored;

    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> fieldName;

    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> wordType;

    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> modelId;

    /**
     * Matches the boxed Long operateTime field of the entity.
     */
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, Long> operateTime;

    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> wordConfirmType;

    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> tableId;

    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> operatorStatus;

    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> word;

    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> userId;

    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> subjectId;

    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> queryId;
}
