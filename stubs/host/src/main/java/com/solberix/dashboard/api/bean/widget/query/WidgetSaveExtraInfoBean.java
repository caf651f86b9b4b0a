package com.solberix.dashboard.api.bean.widget.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Host stand-in: the BI platform's WidgetSaveExtraInfoBean, with only the members the plug-in calls.
 */
public class WidgetSaveExtraInfoBean {
    private Set<String> usedBIBusinessModelFields = new HashSet<>();
    private List<MeasureSimpleBean> usedMeasures = new ArrayList<>();
    private List<String> usedOriginalFields = new ArrayList<>();

    public Set<String> getUsedBIBusinessModelFields() {
        return usedBIBusinessModelFields;
    }

    public void setUsedBIBusinessModelFields(Set<String> usedBIBusinessModelFields) {
        this.usedBIBusinessModelFields = usedBIBusinessModelFields;
    }

    public List<MeasureSimpleBean> getUsedMeasures() {
        return usedMeasures;
    }

    public void setUsedMeasures(List<MeasureSimpleBean> usedMeasures) {
        this.usedMeasures = usedMeasures;
    }

    public List<String> getUsedOriginalFields() {
        return usedOriginalFields;
    }

    public void setUsedOriginalFields(List<String> usedOriginalFields) {
        this.usedOriginalFields = usedOriginalFields;
    }
}
