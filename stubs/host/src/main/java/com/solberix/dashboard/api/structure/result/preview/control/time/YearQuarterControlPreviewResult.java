package com.solberix.dashboard.api.structure.result.preview.control.time;

import java.util.List;
import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
/**
 * Host stand-in: the BI platform's YearQuarterControlPreviewResult, with only the members the plug-in calls.
 */
public class YearQuarterControlPreviewResult extends BIPreviewResult {
    private List<Integer> year;

    public List<Integer> getYear() {
        return year;
    }

    public void setYear(List<Integer> year) {
        this.year = year;
    }

    private List<Integer> quarter;

    public List<Integer> getQuarter() {
        return quarter;
    }

    public void setQuarter(List<Integer> quarter) {
        this.quarter = quarter;
    }
}
