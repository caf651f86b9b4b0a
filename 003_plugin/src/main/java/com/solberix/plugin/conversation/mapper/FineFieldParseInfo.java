/*
 * Holds one field's parse data: its table field info, its symbols and an optional number format,
 * built per field by FineParserContext and returned unchanged by the getters.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.ai.base.mapper.FieldParseInfo;
import com.solberix.plugin.ai.base.schema.FieldSymbols;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class FineFieldParseInfo implements FieldParseInfo {
    private final TableFieldInfo tableFieldInfo;
    private final MetricDataFormatBean metricDataFormat;
    private final FieldSymbols fieldSymbols;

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
        // The format may be null in the constructor, for fields with no entry in the format map,
        // so callers get an empty Optional instead of null.
        return Optional.ofNullable(metricDataFormat);
    }

    @Override
    public FieldSymbols getFieldSymbols() {
        return this.fieldSymbols;
    }
}
