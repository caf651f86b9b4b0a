package com.solberix.dashboard.api.bean.widget.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's WidgetSaveExtraInfoBean, with only the members the plug-in calls.
 */
public class WidgetSaveExtraInfoBean {
    private List<String> usedBIBusinessModelFields = new ArrayList<>();
    private List<MeasureSimpleBean> usedMeasures = new ArrayList<>();
    private List<String> usedOriginalFields = new ArrayList<>();

    public List<String> getUsedBIBusinessModelFields() {
        return usedBIBusinessModelFields;
    }

    public void setUsedBIBusinessModelFields(List<String> usedBIBusinessModelFields) {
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
