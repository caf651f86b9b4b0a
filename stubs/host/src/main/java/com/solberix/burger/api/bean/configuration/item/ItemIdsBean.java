package com.solberix.burger.api.bean.configuration.item;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's ItemIdsBean, with only the members the plug-in calls.
 */
public class ItemIdsBean {
    private final List<String> folderIds;
    private final List<String> widgetIds;
    private final List<String> reportIds;
    private final List<String> tableIds;
    private final List<String> dimensionIds;
    private final List<String> indexIds;

    private ItemIdsBean(List<String> folderIds, List<String> widgetIds, List<String> reportIds,
                        List<String> tableIds, List<String> dimensionIds, List<String> indexIds) {
        this.folderIds = folderIds;
        this.widgetIds = widgetIds;
        this.reportIds = reportIds;
        this.tableIds = tableIds;
        this.dimensionIds = dimensionIds;
        this.indexIds = indexIds;
    }

    public ItemIdsBean() {
        this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    public static ItemIdsBean create(List<String> folderIds, List<String> widgetIds, List<String> reportIds,
                                     List<String> tableIds, List<String> dimensionIds, List<String> indexIds) {
        return new ItemIdsBean(folderIds, widgetIds, reportIds, tableIds, dimensionIds, indexIds);
    }

    public List<String> getFolderIds() {
        return folderIds;
    }

    public List<String> getWidgetIds() {
        return widgetIds;
    }

    public List<String> getReportIds() {
        return reportIds;
    }

    public List<String> getTableIds() {
        return tableIds;
    }

    public List<String> getDimensionIds() {
        return dimensionIds;
    }

    public List<String> getIndexIds() {
        return indexIds;
    }
    private List<String> biBusinessModelIds;

    public List<String> getBiBusinessModelIds() {
        return biBusinessModelIds;
    }

    public void setBiBusinessModelIds(List<String> biBusinessModelIds) {
        this.biBusinessModelIds = biBusinessModelIds;
    }

    /** Builds the ids of the items to delete; kinds without a list here are not kept. */
    public static class Builder {
        private List<String> widgetIds = new ArrayList<>();
        private List<String> reportIds = new ArrayList<>();
        private List<String> tableNames = new ArrayList<>();

        public Builder withTableNames(List<String> tableNames) {
            this.tableNames = tableNames;
            return this;
        }

        public Builder withWidgetIds(List<String> widgetIds) {
            this.widgetIds = widgetIds;
            return this;
        }

        public Builder withReportIds(List<String> reportIds) {
            this.reportIds = reportIds;
            return this;
        }

        public Builder withDocIds(List<String> docIds) {
            return this;
        }

        public Builder withSubjectIds(List<String> subjectIds) {
            return this;
        }

        public Builder withPackIds(List<String> packIds) {
            return this;
        }

        public ItemIdsBean build() {
            return new ItemIdsBean(new ArrayList<>(), widgetIds, reportIds, tableNames, new ArrayList<>(), new ArrayList<>());
        }
    }
}
