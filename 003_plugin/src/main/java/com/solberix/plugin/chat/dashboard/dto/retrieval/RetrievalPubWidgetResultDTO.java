/*
 * Holds one published-widget retrieval hit. getType is fixed at PUBLISH_WIDGET, which Jackson
 * writes as the "type" property.
 */
package com.solberix.plugin.chat.dashboard.dto.retrieval;

import lombok.Data;

@Data
public class RetrievalPubWidgetResultDTO implements RetrievalResultDTO {

    private String entryId;

    private String publishTaskId;

    private Integer activeTabIndex;

    private String widgetId;

    private String displayName;

    private String description;

    @Override
    public Type getType() {
        return Type.PUBLISH_WIDGET;
    }

}
