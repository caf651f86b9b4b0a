/*
 * Holds a query template for the monitor detail table: an optional time range, column filters, a
 * single sort and pagination. fromDTO builds it from a MonitorConversationDetailDTO by passing
 * each part to the matching bean's fromDTO. clone produces a deep copy by calling each nested
 * bean's clone. Any field may be null, so callers check before reading one.
 */
package com.solberix.plugin.conversation.bean.monitor.query;

import com.solberix.plugin.conversation.dto.monitor.detail.MonitorConversationDetailDTO;
import com.solberix.utils.CollectionUtils;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

/**
 * 查询模板
 */
@Data
public class MonitorQueryTemplateBean implements MonitorQueryBean, Cloneable {
    /**
     * 时间范围
     */
    @Nullable
    private MonitorQueryTimeRangeBean timeRange;

    /**
     * 列筛选条件
     */

    @Nullable
    private List<MonitorQueryColumnFilterBean> filters;

    /**
     * 只保存单个排序，取第一个排序条件
     */

    @Nullable
    private MonitorQuerySortBean sort;

    /**
     * 分页
     */
    @Nullable
    private MonitorQueryPaginationBean pagination;

    /**
     * 由明细表的DTO转换为查询模板
     *
     * @param detailDTO 明细表的dto
     */
    public static MonitorQueryTemplateBean fromDTO(MonitorConversationDetailDTO detailDTO) {
        MonitorQueryTemplateBean bean = new MonitorQueryTemplateBean();
        bean.setTimeRange(MonitorQueryTimeRangeBean.fromDTO(detailDTO.getTimeRange()));
        // Collects into a new list, so the template does not share the DTO's filter list.
        bean.setFilters(detailDTO.getFilters().stream().map(MonitorQueryColumnFilterBean::fromDTO).collect(Collectors.toList()));
        // Only the first sort is kept. For sorts [a desc, b asc] the template stores a desc, and
        // with no sorts the field stays null.
        if (CollectionUtils.isNotEmpty(detailDTO.getSorts())) {
            bean.setSort(MonitorQuerySortBean.fromDTO(detailDTO.getSorts().get(0)));
        }
        bean.setPagination(MonitorQueryPaginationBean.fromDTO(detailDTO.getPagination()));
        return bean;
    }

    @Override
    public MonitorQueryTemplateBean clone() {
        MonitorQueryTemplateBean monitorQueryTemplateBean = new MonitorQueryTemplateBean();
        // Each nested bean is cloned, so editing the copy leaves the original untouched; null
        // fields stay null.
        monitorQueryTemplateBean.setTimeRange(timeRange == null ? null : timeRange.clone());
        // The list is rebuilt with each filter cloned, rather than copying the list reference.
        monitorQueryTemplateBean.setFilters(filters == null ? null : filters.stream().map(MonitorQueryColumnFilterBean::clone).collect(Collectors.toList()));
        monitorQueryTemplateBean.setSort(sort == null ? null : sort.clone());
        monitorQueryTemplateBean.setPagination(pagination == null ? null : pagination.clone());
        return monitorQueryTemplateBean;
    }
}
