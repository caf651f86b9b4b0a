/*
 * Normalizes raw page size and page index values into a PageInfo, using page index -1 as the
 * marker for an unpaged request.
 */
package com.solberix.plugin.conversation.bi.adapter;

import com.solberix.common.api.vo.table.page.ConfPageVO;

public class DataPageUtils {


    /**
     * A null VO is replaced with a default ConfPageVO, so the result depends on that class's
     * default size and index.
     */
    public static PageInfo parseConfPageInfo(ConfPageVO vo) {
        if (null == vo) {
            vo = new ConfPageVO();
        }
        return parseConfPageInfo(vo.getPageSize(), vo.getPageIndex());
    }

    /**
     * A size of 0 or less, or a negative index, turns paging off: for example (0,3) gives size
     * Integer.MAX_VALUE and index -1, while (20,0) gives (20,1) because index 0 is read as the
     * first page.
     */
    static PageInfo parseConfPageInfo(int originSize, int originIndex) {
        int pageSize;
        int pageIndex;
        if (originSize <= 0 || originIndex < 0) {
            pageSize = Integer.MAX_VALUE;
            pageIndex = -1;
        } else {
            pageSize = originSize;
            if (originIndex == 0) {
                pageIndex = 1;
            } else {
                pageIndex = originIndex;
            }
        }
        return new PageInfo(pageSize, pageIndex);
    }

    static class PageInfo {
        private int pageSize;
        private int pageIndex;

        public PageInfo(int pageSize, int pageIndex) {
            this.pageSize = pageSize;
            this.pageIndex = pageIndex;
        }

        public int getPageSize() {
            return pageSize;
        }

        public int getPageIndex() {
            return pageIndex;
        }
    }
}
