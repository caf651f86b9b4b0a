package com.solberix.dashboard.api.bean.widget.filter;

import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Host stand-in: the BI platform's FilterBean, with only the members the plug-in calls.
 * Its JSON names its class, so it reads back to that class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class FilterBean implements Cloneable {
    /**
     * A shallow copy of the same runtime class; callers retarget the copy without touching the
     * original.
     */
    @Override
    public FilterBean clone() {
        try {
            return (FilterBean) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
