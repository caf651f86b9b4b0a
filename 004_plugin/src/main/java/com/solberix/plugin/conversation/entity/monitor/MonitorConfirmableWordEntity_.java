/*
 * Static metamodel for MonitorConfirmableWordEntity: each public static field names one persistent
 * attribute with its Java type, so criteria queries can refer to attributes such as word, userId
 * or operateTime through typed references instead of string names. The persistence provider
 * assigns these fields when it builds its metamodel, and until then they are null.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MonitorConfirmableWordEntity.class)
public abstract class MonitorConfirmableWordEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> fieldName;
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> subjectId;
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> queryId;
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> operatorStatus;
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, Boolean> ignored;
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> tableId;
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> wordType;
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> userId;
    /**
     * Typed as the boxed Long, because metamodel attribute types are object types, so criteria
     * expressions on it compare against Long values.
     */
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, Long> operateTime;
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> word;
    public static volatile SingularAttribute<MonitorConfirmableWordEntity, String> wordConfirmType;
}
