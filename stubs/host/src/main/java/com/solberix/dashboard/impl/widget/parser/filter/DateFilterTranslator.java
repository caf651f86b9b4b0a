package com.solberix.dashboard.impl.widget.parser.filter;

import java.util.Calendar;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateValueWrapperBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueWrapperBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueBean;
import com.solberix.common.api.datasource.parameter.value.parser.SingleDateSlotValue;
/**
 * Host stand-in: the BI platform's DateFilterTranslator, with only the members the plug-in calls.
 */
public class DateFilterTranslator {
    /**
     * The time slot a date filter value covers. A static value covers the whole of its finest set
     * part: "2024" is the year, "2024"/"3" the month of March, "2024"/"3"/"5" that day, and a
     * quarter its three months. Values relative to today (dynamic) and missing values give an open
     * slot, with both ends null.
     */
    public static SingleDateSlotValue translateDateFilterBean(DateValueWrapperBean<?> valueWrapper) {
        if (!(valueWrapper instanceof DateStaticValueWrapperBean) || valueWrapper.getValue() == null) {
            return new SingleDateSlotValue(null, null);
        }
        DateStaticValueBean value = ((DateStaticValueWrapperBean) valueWrapper).getValue();
        Integer year = number(value.getYear());
        if (year == null) {
            return new SingleDateSlotValue(null, null);
        }
        Integer quarter = number(value.getQuarter());
        Integer month = number(value.getMonth());
        Integer day = number(value.getDay());
        Calendar left = Calendar.getInstance();
        left.clear();
        Calendar right;
        if (month != null && day != null) {
            left.set(year, month - 1, day);
            right = (Calendar) left.clone();
            right.add(Calendar.DAY_OF_MONTH, 1);
        } else if (month != null) {
            left.set(year, month - 1, 1);
            right = (Calendar) left.clone();
            right.add(Calendar.MONTH, 1);
        } else if (quarter != null) {
            left.set(year, (quarter - 1) * 3, 1);
            right = (Calendar) left.clone();
            right.add(Calendar.MONTH, 3);
        } else {
            left.set(year, Calendar.JANUARY, 1);
            right = (Calendar) left.clone();
            right.add(Calendar.YEAR, 1);
        }
        right.add(Calendar.MILLISECOND, -1);
        return new SingleDateSlotValue(left, right);
    }

    private static Integer number(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
