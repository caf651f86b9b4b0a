/*
 * Reduces a widget preview result to whether more data exists, whether the returned data is cut
 * short, and its row and column counts. Other classes in the package read the package-visible
 * fields.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.CrossTablePreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.TablePreviewResult;

class PageFetchInfo {
    final boolean hasMore;
    final boolean truncated;
    final int totalRowCount;
    final int totalColumnCount;

    private PageFetchInfo(boolean hasMore, boolean truncated, int totalRowCount, int totalColumnCount) {
        this.hasMore = hasMore;
        this.truncated = truncated;
        this.totalRowCount = totalRowCount;
        this.totalColumnCount = totalColumnCount;
    }

    /**
     * Detail results report hasMore but never truncated. Cross tables count as both when either
     * axis has a next page. Plain tables copy hasNext into both flags and report 0 columns. Any
     * other type, including null, gives false flags and zero counts.
     */
    static PageFetchInfo from(BIResult result) {
        if (result instanceof DetailPreviewResult) {
            DetailPreviewResult detail = (DetailPreviewResult) result;
            return new PageFetchInfo(detail.isHasNext(), false, detail.getRow(), detail.getTotalColumn());
        }
        if (result instanceof CrossTablePreviewResult) {
            CrossTablePreviewResult cross = (CrossTablePreviewResult) result;
            boolean hasMore = cross.isHasXNext() || cross.isHasYNext();
            return new PageFetchInfo(hasMore, hasMore, cross.getRowSize(), cross.getColumnSize());
        }
        if (result instanceof TablePreviewResult) {
            TablePreviewResult table = (TablePreviewResult) result;
            return new PageFetchInfo(table.isHasNext(), table.isHasNext(), table.getRowSize(), 0);
        }
        return new PageFetchInfo(false, false, 0, 0);
    }
}
