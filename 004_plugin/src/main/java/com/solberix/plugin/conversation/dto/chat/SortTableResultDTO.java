/*
 * Bundles a sorted table's query result with its widget bean; the single constructor takes both,
 * and Lombok still adds setters.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;

import lombok.Data;

@Data
public class SortTableResultDTO {
    private BIResult data;
    private WidgetBean widgetBean;

    public SortTableResultDTO(BIResult data, WidgetBean widgetBean) {
        this.data = data;
        this.widgetBean = widgetBean;
    }
}
