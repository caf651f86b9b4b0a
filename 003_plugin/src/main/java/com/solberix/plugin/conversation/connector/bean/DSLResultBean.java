/*
 * Holds one converted query result: field names, nested data values and the number unit types for
 * metrics. CodeAgentConclusionRequestBean.convertQueryResult fills it from a ChartDataBean's
 * getFieldNames, getFieldData and getNumberUnitTypes, and QueryResultBean pairs it with an
 * intention. equals and hashCode cover all three lists in declaration order.
 */
package com.solberix.plugin.conversation.connector.bean;

import com.solberix.plugin.ai.base.model.intent.base.NumberUnitType;

import java.util.List;

public class DSLResultBean {
    private List<String> fields;
    /**
     * Values are typed as Object, so whether two beans are equal depends on the element classes'
     * own equals.
     */
    private List<List<Object>> data;
    private List<NumberUnitType> metricUnits;


    public List<String> getFields() {
        return fields;
    }

    public List<List<Object>> getData() {
        return data;
    }

    public List<NumberUnitType> getMetricUnits() {
        return metricUnits;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public void setData(List<List<Object>> data) {
        this.data = data;
    }

    public void setMetricUnits(List<NumberUnitType> metricUnits) {
        this.metricUnits = metricUnits;
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) return true;
        if (!(o instanceof DSLResultBean)) return false;
        final DSLResultBean other = (DSLResultBean) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$fields = this.getFields();
        final Object other$fields = other.getFields();
        if (this$fields == null ? other$fields != null : !this$fields.equals(other$fields)) return false;
        final Object this$data = this.getData();
        final Object other$data = other.getData();
        // List.equals compares the nested lists element by element and in order, so the same
        // values in a different order make the beans unequal.
        if (this$data == null ? other$data != null : !this$data.equals(other$data)) return false;
        final Object this$metricUnits = this.getMetricUnits();
        final Object other$metricUnits = other.getMetricUnits();
        if (this$metricUnits == null ? other$metricUnits != null : !this$metricUnits.equals(other$metricUnits))
            return false;
        return true;
    }

    /**
     * Checked from the other side in equals, so a subclass can decline equality with a plain
     * instance.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof DSLResultBean;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $fields = this.getFields();
        result = result * PRIME + ($fields == null ? 43 : $fields.hashCode());
        final Object $data = this.getData();
        result = result * PRIME + ($data == null ? 43 : $data.hashCode());
        final Object $metricUnits = this.getMetricUnits();
        result = result * PRIME + ($metricUnits == null ? 43 : $metricUnits.hashCode());
        // With all fields null the hash is ((1*59+43)*59+43)*59+43 = 357642.
        return result;
    }

    public String toString() {
        return "DSLResultBean(fields=" + this.getFields() + ", data=" + this.getData() + ", metricUnits=" + this.getMetricUnits() + ")";
    }
}
