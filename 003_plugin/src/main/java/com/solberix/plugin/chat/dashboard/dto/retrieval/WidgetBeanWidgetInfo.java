/*
 * Embeds a complete WidgetBean. Its FULL_WIDGET type maps back to this class in
 * WidgetInfoTypeIdResolver.
 */
package com.solberix.plugin.chat.dashboard.dto.retrieval;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import lombok.Data;

@Data
public class WidgetBeanWidgetInfo implements WidgetInfo {

    private WidgetBean widgetBean;


    @Override
    public Type getType() {
        return Type.FULL_WIDGET;
    }
}
