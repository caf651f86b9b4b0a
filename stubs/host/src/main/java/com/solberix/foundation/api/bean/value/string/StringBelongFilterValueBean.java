package com.solberix.foundation.api.bean.value.string;

import java.util.List;

/**
 * Host stand-in: the BI platform's StringBelongFilterValueBean, with only the members the plug-in calls.
 */
public class StringBelongFilterValueBean {
    private List<String> value;

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }
}
