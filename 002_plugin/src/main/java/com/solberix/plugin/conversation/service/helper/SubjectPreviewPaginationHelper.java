/*
 * Cuts one page out of a fully fetched table preview, and builds the request that fetches that
 * preview in a single call capped at FULL_FETCH_LIMIT rows.
 */
package com.solberix.plugin.conversation.service.helper;

import com.solberix.burger.api.request.configuration.table.TableConfigPreviewRequestBean;
import com.solberix.burger.api.response.configuration.table.SimplePageInfoBean;
import com.solberix.burger.api.response.configuration.table.TablePagePreviewInfoResponseBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SubjectPreviewPaginationHelper {

    public static final int FULL_FETCH_LIMIT = 5000;

    private static final int DEFAULT_PAGE_SIZE = 100;

    private SubjectPreviewPaginationHelper() {
    }

    /**
     * Pages are 1-based, and a non-positive index or size falls back to page 1 or 100 rows. For
     * 250 rows with size 100, index 3 gives start 200 and end 250, so 50 rows, while index 4 gives
     * start 300 and an empty page. A null bean returns null.
     */
    public static TablePagePreviewInfoResponseBean slicePage(TablePagePreviewInfoResponseBean fullBean,
                                                             int pageIndex,
                                                             int pageSize) {
        if (fullBean == null) {
            return null;
        }

        int safePageIndex = pageIndex > 0 ? pageIndex : 1;
        int safePageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;

        TablePagePreviewInfoResponseBean result = fullBean.clone();
        List<List<Object>> allData = fullBean.getData() == null ? Collections.emptyList() : fullBean.getData();
        // The original page info's total takes precedence over the row count, so the reported
        // total can exceed the rows held.
        long totalRows = fullBean.getPageInfo() != null
                ? fullBean.getPageInfo().getTotalRows()
                : (long) allData.size();

        int start = (safePageIndex - 1) * safePageSize;
        List<List<Object>> pageData;
        if (start >= allData.size()) {
            pageData = Collections.emptyList();
        } else {
            int end = Math.min(start + safePageSize, allData.size());
            // Copied out of the sublist so the page does not share storage with the full bean's
            // data.
            pageData = new ArrayList<>(allData.subList(start, end));
        }

        result.setData(pageData);

        SimplePageInfoBean pageInfo = fullBean.getPageInfo() != null
                ? fullBean.getPageInfo().clone()
                : SimplePageInfoBean.create(totalRows, safePageSize, safePageIndex);
        // Total, size and index are overwritten even on cloned page info, so they always describe
        // the slice being returned.
        pageInfo.setTotalRows(totalRows);
        pageInfo.setPageSize(safePageSize);
        pageInfo.setPageIndex(safePageIndex);
        result.setPageInfo(pageInfo);

        return result;
    }

    /**
     * Asks for page 1 with both limit and page size set to the cap, so one call returns up to 5000
     * rows for slicePage to page locally.
     */
    public static TableConfigPreviewRequestBean buildFullFetchRequestBean(String tableName, String keyword) {
        TableConfigPreviewRequestBean bean = new TableConfigPreviewRequestBean();
        bean.setTableName(tableName);
        bean.setKeyword(keyword);
        bean.setPageIndex(1);
        bean.setLimit(FULL_FETCH_LIMIT);
        bean.setPageSize(FULL_FETCH_LIMIT);
        return bean;
    }
}
