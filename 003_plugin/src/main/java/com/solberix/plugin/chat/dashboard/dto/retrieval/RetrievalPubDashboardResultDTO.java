/*
 * Carries one published-dashboard retrieval hit. Lombok's @Data generates its accessors, and
 * getType is fixed to PUBLISH_DASHBOARD, which Jackson writes as the type id.
 */
package com.solberix.plugin.chat.dashboard.dto.retrieval;

import java.util.List;
import java.util.Map;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class RetrievalPubDashboardResultDTO implements RetrievalResultDTO {

    private String entryId;

    private String publishTaskId;

    private Integer activeTabIndex;

    private String reportId;

    private String displayName;

    private String entryTitle;

    /**
     * May be null when no widgets were singled out, so callers must check before iterating.
     */
    @Nullable
    private List<FocusingWidget> focusingWidgets;

    private Map<String, Object> conditions;

    private String description;


    @Override
    public Type getType() {
        return Type.PUBLISH_DASHBOARD;
    }

}
