package com.solberix.dashboard.api.structure.result.preview.control.time;

import java.util.List;
import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
/**
 * Host stand-in: the BI platform's YearControlPreviewResult, with only the members the plug-in calls.
 */
public class YearControlPreviewResult extends BIPreviewResult {
    private List<Integer> value;

    public List<Integer> getValue() {
        return value;
    }

    public void setValue(List<Integer> value) {
        this.value = value;
    }
}
