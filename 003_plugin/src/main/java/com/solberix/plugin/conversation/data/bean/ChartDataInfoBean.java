/*
 * Holds one chart's paging state: its chartId, an originChartType, maxPageNo, pageNo and the
 * hasPrev and hasNext flags. Instances are made through the nested builder, which collects values
 * and hands them to the package-private constructor on build. They stay mutable through setters
 * afterwards. Equality and hashing cover all six fields.
 */
package com.solberix.plugin.conversation.data.bean;

import com.solberix.plugin.conversation.type.ChartType;

public class ChartDataInfoBean {
    private String chartId;
    private ChartType originChartType;
    /**
     * Nothing here checks that pageNo stays within maxPageNo or that the two flags agree with
     * either number, so callers must keep them consistent.
     */
    private int maxPageNo;
    private int pageNo;
    private boolean hasPrev;
    private boolean hasNext;

    /**
     * Package-private, so code outside this package builds instances through builder().
     */
    ChartDataInfoBean(String chartId, ChartType originChartType, int maxPageNo, int pageNo, boolean hasPrev, boolean hasNext) {
        this.chartId = chartId;
        this.originChartType = originChartType;
        this.maxPageNo = maxPageNo;
        this.pageNo = pageNo;
        this.hasPrev = hasPrev;
        this.hasNext = hasNext;
    }

    /**
     * Each call returns a fresh builder, so settings never carry over from one build chain to
     * another.
     */
    public static ChartDataInfoBean.ChartDataInfoBeanBuilder builder() {
        return new ChartDataInfoBean.ChartDataInfoBeanBuilder();
    }

    public String getChartId() {
        return this.chartId;
    }

    public ChartType getOriginChartType() {
        return this.originChartType;
    }

    public int getMaxPageNo() {
        return this.maxPageNo;
    }

    public int getPageNo() {
        return this.pageNo;
    }

    public boolean isHasPrev() {
        return this.hasPrev;
    }

    public boolean isHasNext() {
        return this.hasNext;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

    public void setOriginChartType(ChartType originChartType) {
        this.originChartType = originChartType;
    }

    public void setMaxPageNo(int maxPageNo) {
        this.maxPageNo = maxPageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void setHasPrev(boolean hasPrev) {
        this.hasPrev = hasPrev;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    /**
     * Compares the primitives first (maxPageNo, pageNo, hasPrev, hasNext), then chartId and
     * originChartType, where null matches only null. The first difference returns false.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ChartDataInfoBean)) {
            return false;
        } else {
            ChartDataInfoBean other = (ChartDataInfoBean)o;
            // Asking the other object keeps equality symmetric when a subclass narrows canEqual.
            if (!other.canEqual(this)) {
                return false;
            } else if (this.getMaxPageNo() != other.getMaxPageNo()) {
                return false;
            } else if (this.getPageNo() != other.getPageNo()) {
                return false;
            } else if (this.isHasPrev() != other.isHasPrev()) {
                return false;
            } else if (this.isHasNext() != other.isHasNext()) {
                return false;
            } else {
                Object this$chartId = this.getChartId();
                Object other$chartId = other.getChartId();
                if (this$chartId == null) {
                    if (other$chartId != null) {
                        return false;
                    }
                } else if (!this$chartId.equals(other$chartId)) {
                    return false;
                }

                Object this$originChartType = this.getOriginChartType();
                Object other$originChartType = other.getOriginChartType();
                if (this$originChartType == null) {
                    if (other$originChartType != null) {
                        return false;
                    }
                } else if (!this$originChartType.equals(other$originChartType)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Subclasses can override this to refuse equality with plain instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ChartDataInfoBean;
    }

    /**
     * Mixes the fields in the same order equals reads them, multiplying by 59 at each step. A true
     * flag adds 79, false adds 97, and a null reference adds 43. Example with maxPageNo 3, pageNo
     * 1, hasPrev false, hasNext true and both references null: 1*59+3=62, 62*59+1=3659,
     * 3659*59+97=215978, 215978*59+79=12742781, and the null chartId gives 751824122. The last
     * step then wraps past the int range, which Java arithmetic allows silently.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * 59 + this.getMaxPageNo();
        result = result * 59 + this.getPageNo();
        result = result * 59 + (this.isHasPrev() ? 79 : 97);
        result = result * 59 + (this.isHasNext() ? 79 : 97);
        Object $chartId = this.getChartId();
        result = result * 59 + ($chartId == null ? 43 : $chartId.hashCode());
        Object $originChartType = this.getOriginChartType();
        result = result * 59 + ($originChartType == null ? 43 : $originChartType.hashCode());
        return result;
    }

    public String toString() {
        return "ChartDataInfoBean(chartId=" + this.getChartId() + ", originChartType=" + this.getOriginChartType() + ", maxPageNo=" + this.getMaxPageNo() + ", pageNo=" + this.getPageNo() + ", hasPrev=" + this.isHasPrev() + ", hasNext=" + this.isHasNext() + ")";
    }

    /**
     * Collects field values one at a time. Each setter returns the same builder for chaining, and
     * unset fields keep Java defaults (null, 0, false).
     */
    public static class ChartDataInfoBeanBuilder {
        private String chartId;
        private ChartType originChartType;
        private int maxPageNo;
        private int pageNo;
        private boolean hasPrev;
        private boolean hasNext;

        ChartDataInfoBeanBuilder() {
        }

        public ChartDataInfoBean.ChartDataInfoBeanBuilder chartId(String chartId) {
            this.chartId = chartId;
            return this;
        }

        public ChartDataInfoBean.ChartDataInfoBeanBuilder originChartType(ChartType originChartType) {
            this.originChartType = originChartType;
            return this;
        }

        public ChartDataInfoBean.ChartDataInfoBeanBuilder maxPageNo(int maxPageNo) {
            this.maxPageNo = maxPageNo;
            return this;
        }

        public ChartDataInfoBean.ChartDataInfoBeanBuilder pageNo(int pageNo) {
            this.pageNo = pageNo;
            return this;
        }

        public ChartDataInfoBean.ChartDataInfoBeanBuilder hasPrev(boolean hasPrev) {
            this.hasPrev = hasPrev;
            return this;
        }

        public ChartDataInfoBean.ChartDataInfoBeanBuilder hasNext(boolean hasNext) {
            this.hasNext = hasNext;
            return this;
        }

        /**
         * Copies the current values into a new bean, so one builder can produce several instances.
         * Later changes to the builder do not touch beans already built.
         */
        public ChartDataInfoBean build() {
            return new ChartDataInfoBean(this.chartId, this.originChartType, this.maxPageNo, this.pageNo, this.hasPrev, this.hasNext);
        }

        /**
         * Shows the builder's pending values, with nulls printed as null.
         */
        public String toString() {
            return "ChartDataInfoBean.ChartDataInfoBeanBuilder(chartId=" + this.chartId + ", originChartType=" + this.originChartType + ", maxPageNo=" + this.maxPageNo + ", pageNo=" + this.pageNo + ", hasPrev=" + this.hasPrev + ", hasNext=" + this.hasNext + ")";
        }
    }
}
