package com.solberix.dashboard.api.structure.result.preview.control.time;

import java.util.List;
import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
/**
 * Host stand-in: the BI platform's YearMonthControlPreviewResult, with only the members the plug-in calls.
 */
public class YearMonthControlPreviewResult extends BIPreviewResult {
    private List<Integer> year;

    public List<Integer> getYear() {
        return year;
    }

    public void setYear(List<Integer> year) {
        this.year = year;
    }

    private List<Integer> month;

    public List<Integer> getMonth() {
        return month;
    }

    public void setMonth(List<Integer> month) {
        this.month = month;
    }
}
