package com.solberix.dashboard.api.bean.widget.field;

import com.solberix.dashboard.api.bean.widget.dimension.sort.AbstractDimensionSortBean;
import com.solberix.dashboard.api.bean.widget.field.value.FormulaValueBean;
import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: the BI platform's WidgetBeanField, with only the members the plug-in calls.
 */
public class WidgetBeanField {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private FormulaValueBean calculate;

    public FormulaValueBean getCalculate() {
        return calculate;
    }

    public void setCalculate(FormulaValueBean calculate) {
        this.calculate = calculate;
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

    private List<String> targetIds;

    public List<String> getTargetIds() {
        return targetIds;
    }

    public void setTargetIds(List<String> targetIds) {
        this.targetIds = targetIds;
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

    private Map<String, FieldGroupMeasuresValue> group;

    public Map<String, FieldGroupMeasuresValue> getGroup() {
        return group;
    }

    public void setGroup(Map<String, FieldGroupMeasuresValue> group) {
        this.group = group;
    }

    private FilterBean detailFilter;

    public FilterBean getDetailFilter() {
        return detailFilter;
    }

    public void setDetailFilter(FilterBean detailFilter) {
        this.detailFilter = detailFilter;
    }

    private AbstractDimensionSortBean sort;

    public AbstractDimensionSortBean getSort() {
        return sort;
    }

    public void setSort(AbstractDimensionSortBean sort) {
        this.sort = sort;
    }
}
