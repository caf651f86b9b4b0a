/*
 * Immutable holder for one field's table metadata, symbols and metric data format, built by the
 * parser context for each field of the chosen model.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;
import com.solberix.plugin.conversation.bean.subject.FieldSymbols;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class FineFieldParseInfo implements FieldParseInfo {
    private final TableFieldInfo tableFieldInfo;
    private final MetricDataFormatBean metricDataFormat;
    private final FieldSymbols fieldSymbols;

    /**
     * The metric format may be null, which happens when no format was registered under the field's
     * id. The getter turns null into an empty Optional, so callers never receive null from it.
     */
    public FineFieldParseInfo(TableFieldInfo tableFieldInfo, @Nullable MetricDataFormatBean metricDataFormat, FieldSymbols fieldSymbols) {
        this.tableFieldInfo = tableFieldInfo;
        this.metricDataFormat = metricDataFormat;
        this.fieldSymbols = fieldSymbols;
    }

    @Override
    public TableFieldInfo getTableFieldInfo() {
        return tableFieldInfo;
    }

    @Override
    public Optional<MetricDataFormatBean> getMetricDataFormat() {
        return Optional.ofNullable(metricDataFormat);
    }

    @Override
    public FieldSymbols getFieldSymbols() {
        return fieldSymbols;
    }
}
