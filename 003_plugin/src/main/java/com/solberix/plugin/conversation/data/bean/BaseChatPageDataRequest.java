/*
 * Mutable request holding three string keys, queryId, pageType and chartId, with value equality
 * over all three. equals and hashCode both read through the getters and use the same keys, so
 * equal requests always hash alike.
 */
package com.solberix.plugin.conversation.data.bean;

@SuppressWarnings("all")
public class BaseChatPageDataRequest {
    /**
     * No field is validated, and any of them may be null.
     */
    private String queryId;
    private String pageType;
    private String chartId;

    public BaseChatPageDataRequest() {
        super();
    }

    public String getQueryId() {
        return this.queryId;
    }

    public String getPageType() {
        return this.pageType;
    }

    public String getChartId() {
        return this.chartId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

    /**
     * Checks identity, then type, then the other object's canEqual, then queryId, pageType and
     * chartId in that order. A null key matches only another null, and the first mismatch returns
     * false.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof BaseChatPageDataRequest)) {
            return false;
        } else {
            BaseChatPageDataRequest other = (BaseChatPageDataRequest)o;
            if (!other.canEqual(this)) {
                return false;
            } else {
                queryIdChecked: {
                    Object this$queryId = this.getQueryId();
                    Object other$queryId = other.getQueryId();
                    if (this$queryId == null) {
                        if (other$queryId == null) {
                            break queryIdChecked;
                        }
                    } else if (this$queryId.equals(other$queryId)) {
                        break queryIdChecked;
                    }

                    return false;
                }

                Object this$pageType = this.getPageType();
                Object other$pageType = other.getPageType();
                if (this$pageType == null) {
                    if (other$pageType != null) {
                        return false;
                    }
                } else if (!this$pageType.equals(other$pageType)) {
                    return false;
                }

                Object this$chartId = this.getChartId();
                Object other$chartId = other.getChartId();
                if (this$chartId == null) {
                    if (other$chartId != null) {
                        return false;
                    }
                } else if (!this$chartId.equals(other$chartId)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * A subclass can override this to refuse equality with plain instances; equals asks the other
     * object, which keeps the comparison symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof BaseChatPageDataRequest;
    }

    /**
     * Starts at 1, and for each key multiplies by 59 and adds the key's hash, or 43 for null. With
     * all three keys null: 1*59+43=102, 102*59+43=6061, 6061*59+43=357642.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $queryId = this.getQueryId();
        result = result * 59 + ($queryId == null ? 43 : $queryId.hashCode());
        Object $pageType = this.getPageType();
        result = result * 59 + ($pageType == null ? 43 : $pageType.hashCode());
        Object $chartId = this.getChartId();
        result = result * 59 + ($chartId == null ? 43 : $chartId.hashCode());
        return result;
    }

    /**
     * Null keys appear as the word null.
     */
    public String toString() {
        return "BaseChatPageDataRequest(queryId=" + this.getQueryId() + ", pageType=" + this.getPageType() + ", chartId=" + this.getChartId() + ")";
    }
}
