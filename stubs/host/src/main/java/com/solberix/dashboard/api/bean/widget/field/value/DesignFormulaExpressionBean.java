package com.solberix.dashboard.api.bean.widget.field.value;

import java.util.Map;

/**
 * Host stand-in: the BI platform's DesignFormulaExpressionBean, with only the members the plug-in calls.
 */
public class DesignFormulaExpressionBean {
    private String formula;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    private String engineType;

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    private Map<String, DesignFormulaFieldBean> fieldsMap;

    public Map<String, DesignFormulaFieldBean> getFieldsMap() {
        return fieldsMap;
    }

    public void setFieldsMap(Map<String, DesignFormulaFieldBean> fieldsMap) {
        this.fieldsMap = fieldsMap;
    }
}
