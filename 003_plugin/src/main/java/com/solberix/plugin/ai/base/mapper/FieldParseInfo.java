/*
 * Bundles what a parser needs about one field: its table field info and symbols, plus a metric
 * data format that may be absent.
 */
package com.solberix.plugin.ai.base.mapper;

import com.solberix.plugin.ai.base.schema.FieldSymbols;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;

import java.util.Optional;

public interface FieldParseInfo {

    TableFieldInfo getTableFieldInfo();

    Optional<MetricDataFormatBean> getMetricDataFormat();

    FieldSymbols getFieldSymbols();
}
