/*
 * Supplies Jackson type names for polymorphic handling: three exact intent model classes get fixed
 * short names, and every other class falls back to the standard annotation lookup.
 */
package com.solberix.plugin.conversation.util.mixin;

import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.IntentModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.MetricModel;

public class DynamicTypeNameAnnotationIntrospector extends JacksonAnnotationIntrospector {

	@Override
	public String findTypeName(AnnotatedClass annotatedClass) {
		Class<?> rawType = annotatedClass.getRawType();
		// Only exact class matches are renamed; a subclass of Intention, DimensionModel or
		// MetricModel, or any other IntentModel type, drops through to the default lookup.
		if (IntentModel.class.isAssignableFrom(rawType)) {
			if (rawType == Intention.class) {
				return "Intent";
			} else if (rawType == DimensionModel.class) {
				return "Dimension";
			} else if (rawType == MetricModel.class) {
				return "Metric";
			}
		}
		return super.findTypeName(annotatedClass);
	}
}
