/*
 * Common view of retrieval hits, read from JSON as a dashboard or widget result according to its
 * "type" property.
 */
package com.solberix.plugin.chat.dashboard.dto.retrieval;

import com.fr.third.fasterxml.jackson.annotation.JsonSubTypes;
import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        defaultImpl = RetrievalPubDashboardResultDTO.class // 默认使用此类
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = RetrievalPubDashboardResultDTO.class, name = "PUBLISH_DASHBOARD"),
        @JsonSubTypes.Type(value = RetrievalPubWidgetResultDTO.class, name = "PUBLISH_WIDGET"),
})
public interface RetrievalResultDTO {

    enum Type{
        PUBLISH_DASHBOARD,
        PUBLISH_WIDGET,

    }

    String getDisplayName();

    Type getType();

    String getDescription();

    String getEntryId();

    // Declared here so callers can fill in the description without knowing the concrete class.
    void setDescription(String description);

}
