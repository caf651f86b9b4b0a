/*
 * Common view of widget payloads that either embed a WidgetBean or name one by id. Jackson turns
 * the "type" value into a class through WidgetInfoTypeIdResolver.
 */
package com.solberix.plugin.chat.dashboard.dto.retrieval;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fr.third.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.CUSTOM,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type"
)
@JsonTypeIdResolver(WidgetInfoTypeIdResolver.class)
public interface WidgetInfo {

    enum Type {
        FULL_WIDGET,
        CONFIG_ID,
    }

    Type getType();

    WidgetBean getWidgetBean();
}
