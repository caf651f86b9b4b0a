/*
 * Holds the page number and page size of a monitor query template. It is built from a
 * MonitorQueryPaginationDTO via fromDTO and copied via clone when the enclosing template is
 * cloned.
 */
package com.solberix.plugin.conversation.bean.monitor.query;

import com.solberix.plugin.conversation.dto.monitor.query.MonitorQueryPaginationDTO;
import lombok.Data;

/**
 * 查询模板分页
 */
@Data
public class MonitorQueryPaginationBean implements MonitorQueryBean, Cloneable {

    /**
     * 第几页
     */

    private int page;
    /**
     * 分页大小
     */

    private int pageSize;


    /**
     * Both values are copied unchanged, with no range check.
     */
    public static MonitorQueryPaginationBean fromDTO(MonitorQueryPaginationDTO queryPaginationDTO) {
        MonitorQueryPaginationBean paginationBean = new MonitorQueryPaginationBean();
        paginationBean.setPage(queryPaginationDTO.getPage());
        paginationBean.setPageSize(queryPaginationDTO.getPageSize());
        return paginationBean;
    }

    @Override
    public MonitorQueryPaginationBean clone() {
        // Builds a fresh instance instead of calling super.clone(), so no
        // CloneNotSupportedException can arise; both fields are primitives, so the copy is
        // complete.
        MonitorQueryPaginationBean paginationBean = new MonitorQueryPaginationBean();
        paginationBean.setPage(page);
        paginationBean.setPageSize(pageSize);
        return paginationBean;
    }


}
