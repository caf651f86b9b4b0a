/*
 * Static JPA metamodel for AnalysisPlanConfigEntity, filled in by the persistence provider. It
 * gives typed handles for the title, fieldId, triggers, conclusionTitle and conclusionContent
 * string attributes, for use in criteria queries.
 */
package com.solberix.plugin.conversation.entity.config.analysis;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AnalysisPlanConfigEntity.class)
public abstract class AnalysisPlanConfigEntity_ extends BaseEntity_ {
	public static volatile SingularAttribute<AnalysisPlanConfigEntity, String> conclusionContent;
	public static volatile SingularAttribute<AnalysisPlanConfigEntity, String> conclusionTitle;
	public static volatile SingularAttribute<AnalysisPlanConfigEntity, String> title;
	public static volatile SingularAttribute<AnalysisPlanConfigEntity, String> triggers;
	public static volatile SingularAttribute<AnalysisPlanConfigEntity, String> fieldId;
}
