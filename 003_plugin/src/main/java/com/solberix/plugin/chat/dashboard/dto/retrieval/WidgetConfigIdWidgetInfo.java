/*
 * Names a widget by id and loads its WidgetBean on first access, keeping the loaded bean in the
 * widgetBean field for later calls.
 */
package com.solberix.plugin.chat.dashboard.dto.retrieval;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.WidgetBO;
import com.solberix.common.api.vo.dashboard.widget.WidgetConfigBundleVO;
import com.solberix.common.impl.cell.dashboard.helper.WidgetConfigConvert;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import lombok.Data;

@Data
public class WidgetConfigIdWidgetInfo implements WidgetInfo {


    private String widgetId;

    private WidgetBean widgetBean;


    @Override
    public Type getType() {
        return Type.CONFIG_ID;
    }


    /**
     * Replaces the Lombok getter. A null result is not kept, so each later call repeats the lookup
     * until a config is found.
     */
    @Override
    public WidgetBean getWidgetBean() {
        if (this.widgetBean != null) {
            return this.widgetBean;
        }
        // lazily resolve the widget configuration from its id
        this.widgetBean = CommonConfBOManager.getBundle().widgets()
                .widgetFromId(widgetId)
                .map(WidgetBO::getConfig)
                .map(WidgetConfigConvert::toVO)
                .map(WidgetConfigBundleVO::getConfig)
                .orElse(null);
        return this.widgetBean;
    }
}
