package com.solberix.dashboard.api.request.widget;

import java.util.Set;

/**
 * Host stand-in: the BI platform's RelationInfoAnalysisFieldBean, with only the members the plug-in calls.
 */
public class RelationInfoAnalysisFieldBean {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private boolean simpleField;

    public boolean isSimpleField() {
        return simpleField;
    }

    public void setSimpleField(boolean simpleField) {
        this.simpleField = simpleField;
    }

    private String formula;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    private Set<String> biBusinessModels;

    public Set<String> getBiBusinessModels() {
        return biBusinessModels;
    }

    public void setBiBusinessModels(Set<String> biBusinessModels) {
        this.biBusinessModels = biBusinessModels;
    }

    private Set<String> tableNames;

    public Set<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(Set<String> tableNames) {
        this.tableNames = tableNames;
    }

    private int engineType;

    public int getEngineType() {
        return engineType;
    }

    public void setEngineType(int engineType) {
        this.engineType = engineType;
    }
}
