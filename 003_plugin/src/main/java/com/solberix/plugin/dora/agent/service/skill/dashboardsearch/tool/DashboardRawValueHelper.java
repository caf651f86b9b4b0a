/*
 * Rewrites parsed dashboard results in place so metric cells carry raw values instead of
 * display-formatted text, and offers small lookups for the widget data tool. For cross and plain
 * tables, each value's format text is overwritten with its text, recursing through child rows. For
 * detail results, only columns whose header names a metric field in the widget metadata get their
 * text replaced by the raw value. The same metadata lookup, a raw-value chooser and a
 * numeric-column test are exposed for reuse.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.impl.utils.WidgetDimensionUtils;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailHeaderItem;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailValueItem;
import com.solberix.dashboard.api.structure.result.preview.table.CrossTablePreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataSumItem;
import com.solberix.dashboard.api.structure.result.preview.table.TablePreviewResult;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FieldMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class DashboardRawValueHelper {

    private DashboardRawValueHelper() {
    }

    static void replaceMetricFormatTextWithRaw(BIResult result, SubjectResourceMetaInfo metaInfo, String widgetId) {
        // A cross table has its top and left parts processed through the matching overload; result
        // types other than these three are left untouched.
        if (result instanceof CrossTablePreviewResult) {
            CrossTablePreviewResult cross = (CrossTablePreviewResult) result;
            replaceMetricFormatTextWithRaw(cross.getTop());
            replaceMetricFormatTextWithRaw(cross.getLeft());
        } else if (result instanceof TablePreviewResult) {
            replaceMetricFormatTextWithRaw((TablePreviewResult) result);
        } else if (result instanceof DetailPreviewResult) {
            replaceDetailTextWithRaw((DetailPreviewResult) result, metaInfo, widgetId);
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
     * Depth-first over child rows. A value whose text is "1234.5" and format text "1,234.5" ends
     * with both set to "1234.5"; values with null text keep their format text.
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
     * Columns are matched by position: the header text at index i must be a metric field name for
     * cell i to be rewritten. Without metadata the set is empty and nothing changes.
     */
    private static void replaceDetailTextWithRaw(DetailPreviewResult result, SubjectResourceMetaInfo metaInfo, String widgetId) {
        if (result == null || result.getItems() == null) {
            return;
        }
        Set<String> metricFields = metricFieldNames(metaInfo, widgetId);
        List<DetailHeaderItem> headers = result.getHeader();
        for (List<DetailValueItem> row : result.getItems()) {
            if (row == null) {
                continue;
            }
            for (int i = 0; i < row.size(); i++) {
                DetailValueItem item = row.get(i);
                if (item != null && metricFields.contains(headerText(headers, i))) {
                    // Passing true prefers the typed value and then falls back to the text, then
                    // the format text.
                    Object raw = rawDetailValue(item, true);
                    // A null raw value clears the text rather than leaving the old formatted
                    // string.
                    item.setText(raw == null ? null : String.valueOf(raw));
                }
            }
        }
    }

    /**
     * With `metric` false the typed value is skipped, so the result is the text or else the format
     * text.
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
     * Uses the first widget entry whose ID matches and collects only names of fields typed
     * `METRIC`; null names are excluded. Missing metadata or widget gives an empty set.
     */
    static Set<String> metricFieldNames(SubjectResourceMetaInfo metaInfo, String widgetId) {
        if (metaInfo == null || metaInfo.getChartWidgetInfos() == null || widgetId == null) {
            return Collections.emptySet();
        }
        ChartWidgetMetaInfo widget = metaInfo.getChartWidgetInfos().stream()
                .filter(info -> widgetId.equals(info.getId()))
                .findFirst()
                .orElse(null);
        if (widget == null || widget.getFieldMetas() == null) {
            return Collections.emptySet();
        }
        Set<String> metricFields = new HashSet<>();
        for (FieldMetaInfo field : widget.getFieldMetas()) {
            if (field != null && field.getFieldName() != null
                    && field.getFieldType() == FieldMetaInfo.FieldType.METRIC) {
                metricFields.add(field.getFieldName());
            }
        }
        FineLoggerFactory.getLogger().info(
                "[DashboardRawValueHelper] metric fields, widgetId={}, metricFields={}",
                widgetId, metricFields);
        return metricFields;
    }

    /**
     * Returns null for an index past the header list or a null header; null never matches a metric
     * name because null names are never collected.
     */
    private static String headerText(List<DetailHeaderItem> headers, int index) {
        if (headers == null || index >= headers.size()) {
            return null;
        }
        DetailHeaderItem header = headers.get(index);
        return header == null ? null : header.getText();
    }

    /**
     * Looks up the dimension by its ID and counts it as numeric only when `WidgetDimensionUtils`
     * classes it as neither a date nor a dimension. Any missing input gives false.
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
}
