/*
 * Per-field view used by parser contexts: the field's table metadata, its symbols, and a metric
 * data format that may be absent.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;
import com.solberix.plugin.conversation.bean.subject.FieldSymbols;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;

import java.util.Optional;

public interface FieldParseInfo {

    TableFieldInfo getTableFieldInfo();

    Optional<MetricDataFormatBean> getMetricDataFormat();

    FieldSymbols getFieldSymbols();
}
