package com.solberix.common.impl.helper.bean;

/**
 * Host stand-in: the BI platform's ConfPageBeanBuildHelper, with only the members the plug-in calls.
 */
public class ConfPageBeanBuildHelper {
    /**
     * A page that holds all rows: page index 0 and size -1.
     */
    public static ConfPageBean createAllDataPageInfo() {
        return new ConfPageBean(0, -1);
    }

    public static final class ConfPageBean {
        private final int pageIndex;
        private final int pageSize;

        public ConfPageBean(int pageIndex, int pageSize) {
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public int getPageSize() {
            return pageSize;
        }
    }
}
