/*
 * Adjusts widget beans in place before they are executed. One method raises a table's returned row
 * and column counts, and the other writes the page counter used when paging a string control's
 * values.
 */
package com.solberix.plugin.conversation.service.helper;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.AbstractStringWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringControlOptions;
import com.solberix.dashboard.api.bean.widget.control.string.StringControlTextOptions;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.bean.widget.table.WidgetSettingsBean;

public class WidgetSettingHelper {

    // 默认返回最大限制的一百列
    private static final int DEFAULT_COL_COUNTS = 100;
    // 默认返回最大限制的二百行
    private static final int DEFAULT_ROW_COUNTS = 200;



    /**
     * 修改表格返回的行列数
     */
    public static void modifyPageLimit(WidgetBean widgetBean) {
        // Only table widgets with both settings and a table style are changed. Other beans, and
        // tables missing either part, are left as they are.
        if (widgetBean instanceof TableWidgetBean) {
            TableWidgetBean tableWidgetBean = (TableWidgetBean) widgetBean;
            WidgetSettingsBean widgetSettingsBean = tableWidgetBean.getSettings();
            if (widgetSettingsBean != null && widgetSettingsBean.getTableStyle() != null) {
                widgetSettingsBean.getTableStyle().setColCounts(DEFAULT_COL_COUNTS);
                widgetSettingsBean.getTableStyle().setRowCounts(DEFAULT_ROW_COUNTS);
            }
        }
    }

    /**
     * 设置字符型控件之后请求的次数，用于分页获取全量的数据
     */
    public static void setStringControlPage(WidgetBean widgetBean, int times) {
        // Missing options and text options are created and attached, so the counter is stored even
        // on a bean that lacked them; non-string widgets are ignored.
        if (widgetBean instanceof AbstractStringWidgetBean) {
            AbstractStringWidgetBean abstractStringWidgetBean = (AbstractStringWidgetBean) widgetBean;
            StringControlOptions stringControlOptions = abstractStringWidgetBean.getOptions();
            if (stringControlOptions == null) {
                stringControlOptions = new StringControlOptions();
                abstractStringWidgetBean.setOptions(stringControlOptions);
            }
            StringControlTextOptions stringControlTextOptions = stringControlOptions.getTextOptions();
            if (stringControlTextOptions == null) {
                stringControlTextOptions = new StringControlTextOptions();
                stringControlOptions.setTextOptions(stringControlTextOptions);
            }
            stringControlTextOptions.setTimes(times);
        }
    }

}
