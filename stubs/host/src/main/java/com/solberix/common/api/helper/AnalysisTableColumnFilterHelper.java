package com.solberix.common.api.helper;

import com.solberix.foundation.api.bean.filter.FilterBean;
import com.solberix.foundation.api.bean.filter.string.StringNoBelongFilterBean;
import com.solberix.foundation.api.bean.value.string.StringBelongFilterValueBean;

import java.util.List;

/**
 * Host stand-in: the BI platform's AnalysisTableColumnFilterHelper, with only the members the plug-in calls.
 */
public class AnalysisTableColumnFilterHelper {
    /**
     * A filter that keeps the rows whose field value is none of the given values.
     */
    public static FilterBean createValuesNotInFilterBean(String fieldId, int fieldType, List<String> values, boolean needHandleNullValue) {
        StringBelongFilterValueBean valueBean = new StringBelongFilterValueBean();
        valueBean.setValue(values);
        StringNoBelongFilterBean filterBean = new StringNoBelongFilterBean();
        filterBean.setFieldId(fieldId);
        filterBean.setFilterValue(valueBean);
        return filterBean;
    }
}
