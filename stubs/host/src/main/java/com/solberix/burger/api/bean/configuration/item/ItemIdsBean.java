package com.solberix.burger.api.bean.configuration.item;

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
}
