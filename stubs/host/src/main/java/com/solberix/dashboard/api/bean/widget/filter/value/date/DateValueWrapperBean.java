package com.solberix.dashboard.api.bean.widget.filter.value.date;

/**
 * Host stand-in: the BI platform's DateValueWrapperBean, with only the members the plug-in calls.
 */
public abstract class DateValueWrapperBean<T> {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
