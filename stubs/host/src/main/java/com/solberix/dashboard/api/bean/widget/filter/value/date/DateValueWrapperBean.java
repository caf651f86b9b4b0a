package com.solberix.dashboard.api.bean.widget.filter.value.date;

import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Host stand-in: the BI platform's DateValueWrapperBean, with only the members the plug-in calls.
 * Its JSON names its class, so it reads back to that class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class DateValueWrapperBean<T> {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
