package com.solberix.burger.api.bean.configuration.table;

import com.solberix.burger.api.bean.configuration.table.etl.operator.OperatorBean;
import com.solberix.burger.api.bean.configuration.table.source.SourceVersionBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's AnalysisTableBean, with only the members the plug-in calls.
 */
public class AnalysisTableBean extends BusinessTableBean {
    private String name;
    private int type;
    private List<OperatorBean> operators;
    private int selected;
    private SourceVersionBean sourceVersion;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<OperatorBean> getOperators() {
        return operators;
    }

    public void setOperators(List<OperatorBean> operators) {
        this.operators = operators;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public SourceVersionBean getSourceVersion() {
        return sourceVersion;
    }

    public void setSourceVersion(SourceVersionBean sourceVersion) {
        this.sourceVersion = sourceVersion;
    }
}
