/*
 * Mutable request holder for producing a conclusion from a dashboard: a query string, the query
 * conditions, a DashboardInfo with the dashboard's metadata and widget data, and an LLMConfigBean.
 * Nothing is validated or defaulted, so each field stays null until its setter runs. equals checks
 * query, conditions, dashboardInfo and llmConfig in that order, stops at the first mismatch, and
 * treats null as equal only to null. hashCode folds the same four fields in the same order, so
 * equal requests hash alike.
 */
package com.solberix.plugin.conversation.connector.bean;

import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;

import java.util.List;

public class ConclusionRequestBean {
    private String query;
    /**
     * Compared with List.equals, so the same conditions in a different order make two requests
     * unequal.
     */
    private List<QueryCondition> conditions;
    /**
     * Equality here goes through DashboardInfo.equals, which in turn compares its widget list
     * element by element.
     */
    private DashboardInfo dashboardInfo;
    private LLMConfigBean llmConfig;

    public String getQuery() {
        return query;
    }

    public List<QueryCondition> getConditions() {
        return conditions;
    }

    public DashboardInfo getDashboardInfo() {
        return dashboardInfo;
    }

    public LLMConfigBean getLlmConfig() {
        return llmConfig;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setConditions(List<QueryCondition> conditions) {
        this.conditions = conditions;
    }

    public void setDashboardInfo(DashboardInfo dashboardInfo) {
        this.dashboardInfo = dashboardInfo;
    }

    public void setLlmConfig(LLMConfigBean llmConfig) {
        this.llmConfig = llmConfig;
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) return true;
        if (!(o instanceof ConclusionRequestBean)) return false;
        final ConclusionRequestBean other = (ConclusionRequestBean) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$query = this.getQuery();
        final Object other$query = other.getQuery();
        if (this$query == null ? other$query != null : !this$query.equals(other$query)) return false;
        final Object this$conditions = this.getConditions();
        final Object other$conditions = other.getConditions();
        if (this$conditions == null ? other$conditions != null : !this$conditions.equals(other$conditions))
            return false;
        final Object this$dashboardInfo = this.getDashboardInfo();
        final Object other$dashboardInfo = other.getDashboardInfo();
        if (this$dashboardInfo == null ? other$dashboardInfo != null : !this$dashboardInfo.equals(other$dashboardInfo))
            return false;
        final Object this$llmConfig = this.getLlmConfig();
        final Object other$llmConfig = other.getLlmConfig();
        if (this$llmConfig == null ? other$llmConfig != null : !this$llmConfig.equals(other$llmConfig)) return false;
        return true;
    }

    /**
     * Lets a subclass refuse equality with a plain instance; equals calls it on the other object,
     * so the comparison stays symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ConclusionRequestBean;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $query = this.getQuery();
        result = result * PRIME + ($query == null ? 43 : $query.hashCode());
        final Object $conditions = this.getConditions();
        result = result * PRIME + ($conditions == null ? 43 : $conditions.hashCode());
        final Object $dashboardInfo = this.getDashboardInfo();
        result = result * PRIME + ($dashboardInfo == null ? 43 : $dashboardInfo.hashCode());
        final Object $llmConfig = this.getLlmConfig();
        // With all four fields null the hash is 21100921, reached through 102, 6061 and 357642,
        // each step multiplying by 59 and adding 43.
        result = result * PRIME + ($llmConfig == null ? 43 : $llmConfig.hashCode());
        return result;
    }

    public String toString() {
        return "ConclusionRequestBean(query=" + this.getQuery() + ", conditions=" + this.getConditions() + ", dashboardInfo=" + this.getDashboardInfo() + ", llmConfig=" + this.getLlmConfig() + ")";
    }
}
