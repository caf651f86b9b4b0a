package com.solberix.dashboard.api.bean.widget.field;

import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Host stand-in: the BI platform's WidgetMeasureBean, with only the members the plug-in calls.
 */
public class WidgetMeasureBean {
    private String id;
    private Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
    private FilterBean detailFilter;
    private Set<String> detailFilterUsedFieldIds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, FieldGroupMeasuresValue> getGroup() {
        return group;
    }

    public void setGroup(Map<String, FieldGroupMeasuresValue> group) {
        this.group = group;
    }

    public FilterBean getDetailFilter() {
        return detailFilter;
    }

    public void setDetailFilter(FilterBean detailFilter) {
        this.detailFilter = detailFilter;
    }

    public Set<String> getDetailFilterUsedFieldIds() {
        return detailFilterUsedFieldIds;
    }

    public void setDetailFilterUsedFieldIds(Set<String> detailFilterUsedFieldIds) {
        this.detailFilterUsedFieldIds = detailFilterUsedFieldIds;
    }
}
