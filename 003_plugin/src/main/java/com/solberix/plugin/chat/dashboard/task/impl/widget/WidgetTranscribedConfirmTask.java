/*
 * Streams one thinking line confirming which widget is being transcribed. It reads the WidgetInfo
 * stored under "widgetInfo" and fails with UnexpectedQueryException when it is absent. Otherwise
 * it fills the localized confirmation text with the widget's display name from
 * DashboardBIInfoHelper.
 */
package com.solberix.plugin.chat.dashboard.task.impl.widget;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.dto.retrieval.WidgetInfo;
import com.solberix.plugin.chat.dashboard.exception.UnexpectedQueryException;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;

import java.util.Optional;

/**
 * 描述：意图识别，用于确定当前图表存在的情况
 **/
public class WidgetTranscribedConfirmTask extends AbstractTask {


    @Override
    protected void realExecute(TaskContext context) throws Exception {
        Optional<WidgetInfo> widgetInfo = context.getContextValue("widgetInfo");
        if (!widgetInfo.isPresent()) {
            throw new UnexpectedQueryException("No widgetInfo found");
        }
        WidgetBean widgetBean = widgetInfo.get().getWidgetBean();
        // The name passed to the text is whatever DashboardBIInfoHelper derives from the widget
        // bean, not necessarily its raw name.
        thinking(context, getLocalTextByDefault("Fine-Plugin-ChatBI_Widget_Transcribed_Confirm", DashboardBIInfoHelper.getNameFromWidgetBean(widgetBean)));
    }

    @Override
    public String getType() {
        return "WidgetTranscribedConfirm";
    }
}
