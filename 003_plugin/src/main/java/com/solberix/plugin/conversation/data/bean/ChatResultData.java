/*
 * Holds one page of chart query results: a list of header cells and a list of item lists matched
 * to them by index, plus paging flags. It turns that table into a ChartDataBean. toChartDataBean
 * relies on getDataSize, which pads whichever list is shorter in place so both have one entry per
 * column; it then copies each header's field id, dId and text beside its item list. Instances come
 * from the nested builder, which supplies a fresh empty ArrayList for headers or items that were
 * never set. equals, hashCode and toString cover every field, lists included.
 */
package com.solberix.plugin.conversation.data.bean;

import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.type.ChartType;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("all")
public class ChatResultData {
    private String chartId;

    /**
     * May be null; equals, hashCode and toString treat null as an ordinary value.
     */
    @Nullable
    private ChartType chartType;
    /**
     * The constructor always assigns this, so the initializer has no effect; the working default
     * is the builder's false.
     */
    private boolean isFilterControl = false;

    private boolean hasNext;
    private boolean hasPrev;
    /**
     * Boxed, so unlike pageSize it can be null, and equals and hashCode handle that case.
     */
    private Integer pageNo;
    private int pageSize;

    /**
     * Entry i describes items.get(i). getDataSize may append to this list, so it must be
     * modifiable whenever it is shorter than items.
     */
    private List<HeaderCell> headers;

    /**
     * Entry i holds the data for header i. getDataSize may append empty lists here, so this must
     * be modifiable whenever it is shorter than headers.
     */
    private List<List<Object>> items;

    /**
     * Produces four parallel lists with one entry per header: field id, dId and display text come
     * from the header, and the matching item list is added by reference as field data. headers and
     * items must be non-null, or getDataSize throws NullPointerException. Because padding happens
     * in place, calling this can change this object's lists and therefore its equals and hashCode
     * results. For example, 3 headers and 2 items become 3 and 3, with the third column carrying
     * empty data.
     */
    @SuppressWarnings("all")
    public ChartDataBean toChartDataBean() {
        List<String> fieldNames = new ArrayList<>();
        List<String> fieldIds = new ArrayList<>();
        List<String> dIds = new ArrayList<>();
        List<List<Object>> fieldData = new ArrayList<>();
        // The loop test calls getDataSize on every pass. Only the first call can pad; later calls
        // find equal sizes and just return the count.
        for (int i = 0; i < getDataSize(); i++) {
            fieldIds.add(headers.get(i).getFieldId());
            dIds.add(headers.get(i).getDId());
            fieldNames.add(headers.get(i).getText());
            fieldData.add(items.get(i));
        }
        ChartDataBean chartDataBean = new ChartDataBean();
        chartDataBean.setFieldIds(fieldIds);
        chartDataBean.setDIds(dIds);
        chartDataBean.setFieldNames(fieldNames);
        chartDataBean.setFieldData(fieldData);
        return chartDataBean;
    }

    /**
     * Returns the shared length of headers and items after evening them out. A fixed-size or
     * unmodifiable list, such as an Arrays.asList result, throws UnsupportedOperationException
     * when padding is needed.
     */
    private int getDataSize() {
        int headerSize = headers.size();
        int itemSize = items.size();
        // 避免header和item不等长的情况
        if (headerSize != itemSize) {
            // The logged preview is capped at 20 entries per list, which keeps the log line
            // bounded however large the mismatch is.
            int headerPrintSize = Math.min(headerSize, 20);
            int itemPrintSize = Math.min(itemSize, 20);
            List<HeaderCell> headerPreviewData = headerSize > 0 ? headers.subList(0, headerPrintSize) : Collections.emptyList();
            List<List<Object>> itemPreviewData = itemSize > 0 ? items.subList(0, itemPrintSize) : Collections.emptyList();
            FineLoggerFactory.getLogger().info("[ChatResultData] headers items size mismatch, headersSize={}, itemsSize={}, headerPreviewData={}, itemPreviewData={}",
                    headerSize, itemSize, headerPreviewData, itemPreviewData);
            // For example, 5 headers and 3 items: 2 empty item lists are appended, leaving 5 and
            // 5.
            if (headerSize > itemSize) {
                int needFill = headerSize - itemSize;
                for (int i = 0; i < needFill; i++) {
                    // Collections.emptyList() is a shared immutable list, so a padded column has
                    // no values and cannot be appended to later.
                    items.add(Collections.emptyList());
                }
            } else {
                // items size大于headers size时，多余的header填充空的
                int needFill = itemSize - headerSize;
                // For example, 2 headers and 4 items: 2 headers built with no builder values set
                // are appended.
                for (int i = 0; i < needFill; i++) {
                    headers.add(HeaderCell.builder().build());
                }
            }
        }
        return headers.size();
    }

    /**
     * Builder fallback for headers. Each call returns a new modifiable ArrayList, so instances
     * never share a default list and padding can add to it.
     */
    private static List<HeaderCell> defaultHeaders() {
        return new ArrayList<>();
    }

    /**
     * Builder fallback for items, following the same fresh-list rule.
     */
    private static List<List<Object>> defaultItems() {
        return new ArrayList<>();
    }

    /**
     * Package-private. It keeps the given lists by reference, so padding in getDataSize also
     * changes the caller's lists.
     */
    ChatResultData(String chartId, @Nullable ChartType chartType, boolean isFilterControl, boolean hasNext, boolean hasPrev, Integer pageNo, int pageSize, List<HeaderCell> headers, List<List<Object>> items) {
        this.chartId = chartId;
        this.chartType = chartType;
        this.isFilterControl = isFilterControl;
        this.hasNext = hasNext;
        this.hasPrev = hasPrev;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.headers = headers;
        this.items = items;
    }

    public static ChatResultData.ChatResultDataBuilder builder() {
        return new ChatResultData.ChatResultDataBuilder();
    }

    public String getChartId() {
        return this.chartId;
    }

    @Nullable
    public ChartType getChartType() {
        return this.chartType;
    }

    public boolean isFilterControl() {
        return this.isFilterControl;
    }

    public boolean isHasNext() {
        return this.hasNext;
    }

    public boolean isHasPrev() {
        return this.hasPrev;
    }

    public Integer getPageNo() {
        return this.pageNo;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public List<HeaderCell> getHeaders() {
        return this.headers;
    }

    public List<List<Object>> getItems() {
        return this.items;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

    public void setChartType(@Nullable ChartType chartType) {
        this.chartType = chartType;
    }

    public void setFilterControl(boolean isFilterControl) {
        this.isFilterControl = isFilterControl;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public void setHasPrev(boolean hasPrev) {
        this.hasPrev = hasPrev;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setHeaders(List<HeaderCell> headers) {
        this.headers = headers;
    }

    public void setItems(List<List<Object>> items) {
        this.items = items;
    }

    /**
     * Prints both lists in full, so large pages produce long strings.
     */
    public String toString() {
        return "ChatResultData(chartId=" + this.getChartId() + ", chartType=" + this.getChartType() + ", isFilterControl=" + this.isFilterControl() + ", hasNext=" + this.isHasNext() + ", hasPrev=" + this.isHasPrev() + ", pageNo=" + this.getPageNo() + ", pageSize=" + this.getPageSize() + ", headers=" + this.getHeaders() + ", items=" + this.getItems() + ")";
    }

    /**
     * Compares the flags and pageSize first, then pageNo, chartId, chartType, headers and items,
     * where each null matches only another null. The lists go through List.equals, so element
     * order and each element's own equals decide the result.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ChatResultData)) {
            return false;
        } else {
            ChatResultData other = (ChatResultData)o;
            // Asking the other object keeps equality symmetric when a subclass narrows canEqual.
            if (!other.canEqual(this)) {
                return false;
            } else if (this.isFilterControl() != other.isFilterControl()) {
                return false;
            } else if (this.isHasNext() != other.isHasNext()) {
                return false;
            } else if (this.isHasPrev() != other.isHasPrev()) {
                return false;
            } else if (this.getPageSize() != other.getPageSize()) {
                return false;
            } else {
                pageNoChecked: {
                    Object this$pageNo = this.getPageNo();
                    Object other$pageNo = other.getPageNo();
                    if (this$pageNo == null) {
                        if (other$pageNo == null) {
                            break pageNoChecked;
                        }
                    } else if (this$pageNo.equals(other$pageNo)) {
                        break pageNoChecked;
                    }

                    return false;
                }

                chartIdChecked: {
                    Object this$chartId = this.getChartId();
                    Object other$chartId = other.getChartId();
                    if (this$chartId == null) {
                        if (other$chartId == null) {
                            break chartIdChecked;
                        }
                    } else if (this$chartId.equals(other$chartId)) {
                        break chartIdChecked;
                    }

                    return false;
                }

                Object this$chartType = this.getChartType();
                Object other$chartType = other.getChartType();
                if (this$chartType == null) {
                    if (other$chartType != null) {
                        return false;
                    }
                } else if (!this$chartType.equals(other$chartType)) {
                    return false;
                }

                Object this$headers = this.getHeaders();
                Object other$headers = other.getHeaders();
                if (this$headers == null) {
                    if (other$headers != null) {
                        return false;
                    }
                } else if (!this$headers.equals(other$headers)) {
                    return false;
                }

                Object this$items = this.getItems();
                Object other$items = other.getItems();
                if (this$items == null) {
                    if (other$items != null) {
                        return false;
                    }
                } else if (!this$items.equals(other$items)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ChatResultData;
    }

    /**
     * Follows the field order of equals, multiplying by 59 at each step. Flags add 79 for true and
     * 97 for false, and nulls add 43. With nothing set on the builder: 1 → 156 → 9301 → 548856
     * after the three false flags, 32382504 after pageSize 0, and 1910567779 after the null
     * pageNo. The sum then wraps past the int range, which Java allows silently.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * 59 + (this.isFilterControl() ? 79 : 97);
        result = result * 59 + (this.isHasNext() ? 79 : 97);
        result = result * 59 + (this.isHasPrev() ? 79 : 97);
        result = result * 59 + this.getPageSize();
        Object $pageNo = this.getPageNo();
        result = result * 59 + ($pageNo == null ? 43 : $pageNo.hashCode());
        Object $chartId = this.getChartId();
        result = result * 59 + ($chartId == null ? 43 : $chartId.hashCode());
        Object $chartType = this.getChartType();
        result = result * 59 + ($chartType == null ? 43 : $chartType.hashCode());
        Object $headers = this.getHeaders();
        result = result * 59 + ($headers == null ? 43 : $headers.hashCode());
        Object $items = this.getItems();
        result = result * 59 + ($items == null ? 43 : $items.hashCode());
        return result;
    }

    /**
     * Collects values for ChatResultData. headers and items each carry a $set flag so build can
     * tell a list that was never set from one set to null. Only a never-set list is replaced by a
     * fresh empty ArrayList; an explicit null is kept.
     */
    public static class ChatResultDataBuilder {
        private String chartId;
        private ChartType chartType;
        private boolean isFilterControl;
        private boolean hasNext;
        private boolean hasPrev;
        private Integer pageNo;
        private int pageSize;
        private boolean headers$set;
        private List<HeaderCell> headers$value;
        private boolean items$set;
        private List<List<Object>> items$value;

        ChatResultDataBuilder() {
        }

        public ChatResultData.ChatResultDataBuilder chartId(String chartId) {
            this.chartId = chartId;
            return this;
        }

        public ChatResultData.ChatResultDataBuilder chartType(@Nullable ChartType chartType) {
            this.chartType = chartType;
            return this;
        }

        public ChatResultData.ChatResultDataBuilder isFilterControl(boolean isFilterControl) {
            this.isFilterControl = isFilterControl;
            return this;
        }

        public ChatResultData.ChatResultDataBuilder hasNext(boolean hasNext) {
            this.hasNext = hasNext;
            return this;
        }

        public ChatResultData.ChatResultDataBuilder hasPrev(boolean hasPrev) {
            this.hasPrev = hasPrev;
            return this;
        }

        public ChatResultData.ChatResultDataBuilder pageNo(Integer pageNo) {
            this.pageNo = pageNo;
            return this;
        }

        public ChatResultData.ChatResultDataBuilder pageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public ChatResultData.ChatResultDataBuilder headers(List<HeaderCell> headers) {
            this.headers$value = headers;
            this.headers$set = true;
            return this;
        }

        public ChatResultData.ChatResultDataBuilder items(List<List<Object>> items) {
            this.items$value = items;
            this.items$set = true;
            return this;
        }

        /**
         * A default list is created for each build, but an explicitly set list is passed on by
         * reference, so several beans built from one builder share it.
         */
        public ChatResultData build() {
            List<HeaderCell> headers$value = this.headers$value;
            if (!this.headers$set) {
                headers$value = ChatResultData.defaultHeaders();
            }

            List<List<Object>> items$value = this.items$value;
            if (!this.items$set) {
                items$value = ChatResultData.defaultItems();
            }

            return new ChatResultData(this.chartId, this.chartType, this.isFilterControl, this.hasNext, this.hasPrev, this.pageNo, this.pageSize, headers$value, items$value);
        }

        /**
         * Shows the raw builder fields, so a never-set list prints as null even though build would
         * supply an empty one.
         */
        public String toString() {
            return "ChatResultData.ChatResultDataBuilder(chartId=" + this.chartId + ", chartType=" + this.chartType + ", isFilterControl=" + this.isFilterControl + ", hasNext=" + this.hasNext + ", hasPrev=" + this.hasPrev + ", pageNo=" + this.pageNo + ", pageSize=" + this.pageSize + ", headers$value=" + this.headers$value + ", items$value=" + this.items$value + ")";
        }
    }
}
