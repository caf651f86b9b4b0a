/*
 * Groups two widget lists: the widgets that need calculation and the selected-value control
 * widgets. Both lists are fixed at construction and only exposed through getters.
 */
package com.solberix.plugin.chat.dashboard.bean.task.report;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import lombok.Data;

import java.util.List;

@Data
public class WidgetBeanCollection {
    // 需要计算的所有组件
    private final List<WidgetBean> calculatingWidgetBeans;
    // 选值插件组件
    private final List<WidgetBean> selectedValueWidgetBeans;

    /**
     * The constructor stores both lists as passed, with no copy and no null check, so later
     * changes to the caller's lists show through the getters.
     */
    public WidgetBeanCollection(List<WidgetBean> calculatingWidgetBeans, List<WidgetBean> selectedValueWidgetBeans) {
        this.calculatingWidgetBeans = calculatingWidgetBeans;
        this.selectedValueWidgetBeans = selectedValueWidgetBeans;
    }

    public List<WidgetBean> getCalculatingWidgetBeans() {
        return calculatingWidgetBeans;
    }

    public List<WidgetBean> getSelectedValueWidgetBeans() {
        return selectedValueWidgetBeans;
    }
}
