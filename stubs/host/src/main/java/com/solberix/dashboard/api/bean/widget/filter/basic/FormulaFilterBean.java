package com.solberix.dashboard.api.bean.widget.filter.basic;

import java.util.List;

/**
 * Host stand-in: the BI platform's FormulaFilterBean, with only the members the plug-in calls.
 */
public class FormulaFilterBean extends SingleFilterBean<String> {
    private List<String> formulaIds;

    public List<String> getFormulaIds() {
        return formulaIds;
    }

    public void setFormulaIds(List<String> formulaIds) {
        this.formulaIds = formulaIds;
    }
}
