/*
 * Maps WidgetInfo type ids to classes for Jackson. On writing, the id is the name of the value's
 * Type constant, and on reading, that name is parsed back and switched to the matching class.
 */
package com.solberix.plugin.chat.dashboard.dto.retrieval;

import com.solberix.foundation.api.bean.AbstractBeanTypeResolver;
import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fr.third.fasterxml.jackson.databind.DatabindContext;
import com.fr.third.fasterxml.jackson.databind.JavaType;
import com.fr.third.fasterxml.jackson.databind.type.SimpleType;

public class WidgetInfoTypeIdResolver extends AbstractBeanTypeResolver {
    @Override
    public String idFromValue(Object o) {
        WidgetInfo valueBean = (WidgetInfo) o;
        return valueBean.getType().name();
    }

    @Override
    public JavaType typeFromId(DatabindContext databindContext, String id) {
        // valueOf throws IllegalArgumentException for an unknown or differently cased id, such as
        // "full_widget", so unrecognized input fails here.
        WidgetInfo.Type beanType = WidgetInfo.Type.valueOf(id);
        Class<?> classByType = getClassByType(beanType);
        return null == classByType ? (JavaType) null : (JavaType) SimpleType.construct(classByType);
    }


    private Class<?> getClassByType(WidgetInfo.Type beanType) {
        switch (beanType) {
            case FULL_WIDGET:
                return WidgetBeanWidgetInfo.class;
            case CONFIG_ID:
                return WidgetConfigIdWidgetInfo.class;
            // Reached only by a Type constant that has no case above.
            default:
                throw new IllegalArgumentException("Unsupported type: " + beanType);
        }

    }

    @Override
    public String idFromValueAndType(Object o, Class<?> aClass) {
        // Ignores the declared class and takes the id from the value's getType alone.
        return this.idFromValue(o);
    }

    @Override
    public JsonTypeInfo.Id getMechanism() {
        return JsonTypeInfo.Id.CUSTOM;
    }
}
