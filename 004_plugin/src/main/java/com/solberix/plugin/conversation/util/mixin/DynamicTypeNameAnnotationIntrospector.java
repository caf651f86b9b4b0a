/*
 * Supplies Jackson type names for exactly three IntentModel classes, Intention, DimensionModel and
 * MetricModel, returning a fixed name for each. With a NAME-based type id such as IntentModelMixIn
 * declares, these names become the type id values.
 */
package com.solberix.plugin.conversation.util.mixin;

import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.IntentModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.MetricModel;

/**
 * 为IntentModel的部分子类指定type name，其余类型交由jackson默认规则处理
 */
public class DynamicTypeNameAnnotationIntrospector extends JacksonAnnotationIntrospector {

    @Override
    public String findTypeName(AnnotatedClass annotatedClass) {
        Class<?> rawType = annotatedClass.getRawType();
        if (IntentModel.class.isAssignableFrom(rawType)) {
            // Matching uses ==, so subclasses of these three fall through to the default lookup.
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
