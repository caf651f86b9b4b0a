/*
 * Holds a monitor query template made of a time range, column filters, a single sort and
 * pagination, each of which may be null. fromDTO builds the template from a conversation detail
 * DTO by passing each part to that part's own bean fromDTO. clone builds a new template and calls
 * clone on each non-null part, so the copy does not share part references with the original.
 */
package com.solberix.plugin.conversation.bean.monitor.query;

import com.solberix.plugin.conversation.dto.monitor.detail.MonitorConversationDetailDTO;
import com.solberix.utils.CollectionUtils;
import lombok.Data;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@Data
public class MonitorQueryTemplateBean implements MonitorQueryBean, Cloneable {
    @Nullable
    private MonitorQueryTimeRangeBean timeRange;
    @Nullable
    private List<MonitorQueryColumnFilterBean> filters;
    @Nullable
    private MonitorQuerySortBean sort;
    @Nullable
    private MonitorQueryPaginationBean pagination;

    public static MonitorQueryTemplateBean fromDTO(MonitorConversationDetailDTO detailDTO) {
        MonitorQueryTemplateBean bean = new MonitorQueryTemplateBean();
        bean.setTimeRange(MonitorQueryTimeRangeBean.fromDTO(detailDTO.getTimeRange()));
        // detailDTO.getFilters() must not be null, because it is streamed unconditionally; an
        // empty list yields an empty filter list, not null.
        bean.setFilters(detailDTO.getFilters().stream()
                .map(MonitorQueryColumnFilterBean::fromDTO)
                .collect(Collectors.toList()));
        if (CollectionUtils.isNotEmpty(detailDTO.getSorts())) {
            // Only the first sort is kept.
            bean.setSort(MonitorQuerySortBean.fromDTO(detailDTO.getSorts().get(0)));
        }
        // Pagination stays null when the DTO has none, so callers must handle a null pagination.
        if (detailDTO.getPagination() != null) {
            bean.setPagination(MonitorQueryPaginationBean.fromDTO(detailDTO.getPagination()));
        }
        return bean;
    }

    @Override
    @SuppressWarnings("MethodDoesntCallSuperMethod")
    public MonitorQueryTemplateBean clone() {
        // Copies through the setters instead of super.clone(): a null part stays null, and the
        // filters go into a newly collected list of cloned filters.
        MonitorQueryTemplateBean monitorQueryTemplateBean = new MonitorQueryTemplateBean();
        monitorQueryTemplateBean.setTimeRange(this.timeRange == null ? null : this.timeRange.clone());
        monitorQueryTemplateBean.setFilters(this.filters == null ? null
                : this.filters.stream().map(MonitorQueryColumnFilterBean::clone).collect(Collectors.toList()));
        monitorQueryTemplateBean.setSort(this.sort == null ? null : this.sort.clone());
        monitorQueryTemplateBean.setPagination(this.pagination == null ? null : this.pagination.clone());
        return monitorQueryTemplateBean;
    }


}
