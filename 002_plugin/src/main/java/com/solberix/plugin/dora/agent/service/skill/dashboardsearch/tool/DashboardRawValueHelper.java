/*
 * Rewrites a `BIResult` in place so that a later parse shows raw values instead of formatted text.
 * For table and cross-table results, each metric cell's `formatText` is overwritten with its
 * `text`, walking child rows recursively. For detail results, only columns the table widget
 * defines as neither date nor dimension are changed: their `text` becomes the cell's raw value.
 * Other result types are left untouched. `DashboardQueryWidgetDataTool.convert` calls this between
 * its two parses.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailHeaderItem;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailValueItem;
import com.solberix.dashboard.api.structure.result.preview.table.CrossTablePreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataSumItem;
import com.solberix.dashboard.api.structure.result.preview.table.TablePreviewResult;
import com.solberix.dashboard.impl.utils.WidgetDimensionUtils;

import java.util.List;

final class DashboardRawValueHelper {

    private DashboardRawValueHelper() {
    }

    /**
     * The widget is used only for detail results. Both the top and left parts of a cross table are
     * rewritten.
     */
    static void replaceMetricFormatTextWithRaw(BIResult result, TableWidgetBean widget) {
        if (result instanceof CrossTablePreviewResult) {
            CrossTablePreviewResult cross = (CrossTablePreviewResult) result;
            replaceMetricFormatTextWithRaw(cross.getTop());
            replaceMetricFormatTextWithRaw(cross.getLeft());
        } else if (result instanceof TablePreviewResult) {
            replaceMetricFormatTextWithRaw((TablePreviewResult) result);
        } else if (result instanceof DetailPreviewResult) {
            replaceDetailTextWithRaw((DetailPreviewResult) result, widget);
        }
    }

    private static void replaceMetricFormatTextWithRaw(TablePreviewResult result) {
        if (result == null || result.getItems() == null) {
            return;
        }
        for (TableDataItem item : result.getItems()) {
            replaceMetricFormatTextWithRaw(item);
        }
    }

    /**
     * Depth-first over nested rows. Values with null text keep their existing format text.
     */
    private static void replaceMetricFormatTextWithRaw(TableDataItem item) {
        if (item == null) {
            return;
        }
        if (item.getValues() != null) {
            for (TableDataSumItem value : item.getValues()) {
                if (value != null && value.getText() != null) {
                    value.setFormatText(value.getText());
                }
            }
        }
        if (item.getChildren() != null) {
            for (TableDataItem child : item.getChildren()) {
                replaceMetricFormatTextWithRaw(child);
            }
        }
    }

    /**
     * Cells are matched to header entries by column index to find each column's dimension ID.
     */
    private static void replaceDetailTextWithRaw(DetailPreviewResult result, TableWidgetBean widget) {
        if (result == null || result.getItems() == null) {
            return;
        }
        List<DetailHeaderItem> headers = result.getHeader();
        for (List<DetailValueItem> row : result.getItems()) {
            if (row == null) {
                continue;
            }
            for (int i = 0; i < row.size(); i++) {
                DetailValueItem item = row.get(i);
                // Null cells, and columns that are dates, dimensions, unknown or without a header,
                // keep their text.
                if (item == null || !isNumericColumn(widget, headerDId(headers, i))) {
                    continue;
                }
                // With `metric` set to true, the numeric value wins. If it is null, the text is
                // kept, and only when the text is also null is `formatText` used.
                Object raw = rawDetailValue(item, true);
                item.setText(raw == null ? null : String.valueOf(raw));
            }
        }
    }

    /**
     * The order of preference is value (only when `metric` is true), then text, then `formatText`.
     * A null item gives null.
     */
    static Object rawDetailValue(DetailValueItem item, boolean metric) {
        if (item == null) {
            return null;
        }
        if (metric && item.getValue() != null) {
            return item.getValue();
        }
        if (item.getText() != null) {
            return item.getText();
        }
        return item.getFormatText();
    }

    /**
     * A column counts as numeric only when its dimension ID resolves in the widget and is neither
     * a date nor a dimension. Any null along the way gives false.
     */
    static boolean isNumericColumn(TableWidgetBean widget, String dId) {
        if (widget == null || widget.getDimensions() == null || dId == null) {
            return false;
        }
        WidgetDimensionBean dimension = widget.getDimensions().get(dId);
        if (dimension == null) {
            return false;
        }
        return !WidgetDimensionUtils.isDate(dimension) && !WidgetDimensionUtils.isDimension(dimension);
    }

    private static String headerDId(List<DetailHeaderItem> headers, int index) {
        // An index past the end of the headers gives null, so such columns are treated as
        // non-numeric.
        if (headers == null || index >= headers.size()) {
            return null;
        }
        DetailHeaderItem header = headers.get(index);
        return header == null ? null : header.getdId();
    }
}
