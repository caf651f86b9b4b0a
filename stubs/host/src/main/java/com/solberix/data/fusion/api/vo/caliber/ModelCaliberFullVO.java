package com.solberix.data.fusion.api.vo.caliber;

import java.util.Map;
import java.util.List;

/**
 * Host stand-in: the BI platform's ModelCaliberFullVO, with only the members the plug-in calls.
 */
public class ModelCaliberFullVO {
    private String name;
    private String formula;
    private List<String> functions;
    private boolean aggregate;
    private Map<String, ModelCaliberFullVO> parentFields;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public List<String> getFunctions() {
        return functions;
    }

    public void setFunctions(List<String> functions) {
        this.functions = functions;
    }

    public boolean isAggregate() {
        return aggregate;
    }

    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }

    public Map<String, ModelCaliberFullVO> getParentFields() {
        return parentFields;
    }

    public void setParentFields(Map<String, ModelCaliberFullVO> parentFields) {
        this.parentFields = parentFields;
    }
}
