package com.solberix.dashboard.api.bean.widget.field.measure;

import com.solberix.dashboard.api.bean.widget.field.value.FormulaValueBean;
import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import java.util.List;
import java.util.Set;

/**
 * Host stand-in: the BI platform's AbstractMeasureBean, with only the members the plug-in calls.
 */
public class AbstractMeasureBean extends MeasureBean {
    private FormulaValueBean calculate;

    public FormulaValueBean getCalculate() {
        return calculate;
    }

    public void setCalculate(FormulaValueBean calculate) {
        this.calculate = calculate;
    }

    private List<String> targetIds;

    public List<String> getTargetIds() {
        return targetIds;
    }

    public void setTargetIds(List<String> targetIds) {
        this.targetIds = targetIds;
    }

    private boolean copied;

    public boolean isCopied() {
        return copied;
    }

    public void setCopied(boolean copied) {
        this.copied = copied;
    }

    private String transferName;

    public String getTransferName() {
        return transferName;
    }

    public void setTransferName(String transferName) {
        this.transferName = transferName;
    }

    private String source;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    private FilterBean filter;

    public FilterBean getFilter() {
        return filter;
    }

    public void setFilter(FilterBean filter) {
        this.filter = filter;
    }

    private String drillDir;

    public String getDrillDir() {
        return drillDir;
    }

    public void setDrillDir(String drillDir) {
        this.drillDir = drillDir;
    }

    private boolean drilled;

    public boolean isDrilled() {
        return drilled;
    }

    public void setDrilled(boolean drilled) {
        this.drilled = drilled;
    }

    private String drillName;

    public String getDrillName() {
        return drillName;
    }

    public void setDrillName(String drillName) {
        this.drillName = drillName;
    }

    private int geoType;

    public int getGeoType() {
        return geoType;
    }

    public void setGeoType(int geoType) {
        this.geoType = geoType;
    }

    private String geo;

    public String getGeo() {
        return geo;
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }

    private String remark;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    private Set<String> extraTableNames;

    public Set<String> getExtraTableNames() {
        return extraTableNames;
    }

    public void setExtraTableNames(Set<String> extraTableNames) {
        this.extraTableNames = extraTableNames;
    }
}
