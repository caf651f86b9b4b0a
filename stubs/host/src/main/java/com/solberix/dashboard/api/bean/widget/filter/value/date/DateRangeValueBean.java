package com.solberix.dashboard.api.bean.widget.filter.value.date;

/**
 * Host stand-in: the BI platform's DateRangeValueBean, with only the members the plug-in calls.
 */
public class DateRangeValueBean {
    private DateValueWrapperBean<?> start;
    private DateValueWrapperBean<?> end;

    public DateValueWrapperBean<?> getStart() {
        return start;
    }

    public void setStart(DateValueWrapperBean<?> start) {
        this.start = start;
    }

    public DateValueWrapperBean<?> getEnd() {
        return end;
    }

    public void setEnd(DateValueWrapperBean<?> end) {
        this.end = end;
    }
}
