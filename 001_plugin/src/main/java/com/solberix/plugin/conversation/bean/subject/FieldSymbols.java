/*
 * Records which properties a field carries: aggregate, calculated, defined formula, defined group
 * or date drill-down, and whether it comes from attribution config. It also holds the ids of the
 * field's tables. Instances are serialized with Kryo's CompatibleFieldSerializer, and clone yields
 * a copy whose flags and id list can change without touching the source.
 */
package com.solberix.plugin.conversation.bean.subject;

import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段的符号性质
 */
@DefaultSerializer(CompatibleFieldSerializer.class)
public class FieldSymbols {
    /**
     * 字段是否有汇总性质
     */
    private boolean aggregate = false;
    /**
     * 字段的表ID
     */
    private final List<String> tableIds = new ArrayList<>();
    /**
     * 字段是否有计算性质
     */
    private boolean calculate = false;
    /**
     * 字段是否有定义公式性质
     */
    private boolean isDefFormula = false;
    /**
     * 字段是否有定义组或者日期下钻性质
     */
    private boolean isDefAddDefSubFormula = false;
    /**
     * 是否来自于归因配置
     */
    private Boolean fromAttributionConfig = false;

    /**
     * Copies each flag through its setter and appends the ids into the new object's own list, so
     * adding or removing ids on either copy later leaves the other unchanged.
     */
    @Override
    public FieldSymbols clone() {
        FieldSymbols clone = new FieldSymbols();
        clone.setAggregate(aggregate);
        clone.setCalculate(calculate);
        clone.setDefFormula(isDefFormula);
        clone.setDefAddDefSubFormula(isDefAddDefSubFormula);
        clone.setFromAttributionConfig(fromAttributionConfig);
        clone.tableIds.addAll(tableIds);
        return clone;
    }

    public boolean isAggregate() {
        return aggregate;
    }

    /**
     * Returns the live list, not a copy; with no setter for it, callers change the table ids by
     * mutating this list.
     */
    public List<String> getTableIds() {
        return tableIds;
    }

    public boolean isCalculate() {
        return calculate;
    }

    public boolean isDefFormula() {
        return isDefFormula;
    }

    public boolean isDefAddDefSubFormula() {
        return isDefAddDefSubFormula;
    }

    public Boolean getFromAttributionConfig() {
        return fromAttributionConfig;
    }

    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }

    public void setCalculate(boolean calculate) {
        this.calculate = calculate;
    }

    public void setDefFormula(boolean defFormula) {
        isDefFormula = defFormula;
    }

    public void setDefAddDefSubFormula(boolean defAddDefSubFormula) {
        isDefAddDefSubFormula = defAddDefSubFormula;
    }

    /**
     * Takes a boxed Boolean, so a null can be stored, returned by the getter and carried over by
     * clone.
     */
    public void setFromAttributionConfig(Boolean fromAttributionConfig) {
        this.fromAttributionConfig = fromAttributionConfig;
    }
}
