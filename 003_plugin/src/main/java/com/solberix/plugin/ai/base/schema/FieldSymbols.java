/*
 * Holds boolean flags, an AdditiveType and a list of table ids that describe one field, and can
 * copy them all into a new instance through clone.
 */
package com.solberix.plugin.ai.base.schema;

import com.solberix.plugin.conversation.bean.common.AdditiveType;
import com.fr.third.esotericsoftware.kryo.DefaultSerializer;
import com.fr.third.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Kryo's CompatibleFieldSerializer writes fields by name, so data saved before a field was added
 * or removed can still be read back.
 */
@DefaultSerializer(CompatibleFieldSerializer.class)
public class FieldSymbols {
    private boolean aggregate = false;
    /**
     * This field is final and never replaced, and the getter hands out this same list, so callers
     * add or remove table ids on it directly.
     */
    private final List<String> tableIds = new ArrayList<>();
    private boolean calculate = false;
    private boolean isDefFormula = false;
    private boolean isDefAddDefSubFormula = false;
    /**
     * These boxed Booleans start as false, but their setters accept null, so callers of the
     * getters should expect null.
     */
    private Boolean fromAttributionConfig = false;
    private AdditiveType additiveType;
    private Boolean isDateTime = false;


    /**
     * Builds a new instance through the setters instead of calling super.clone. tableIds is copied
     * element by element into the new list, so the two lists are independent, while additiveType
     * stays the same reference.
     */
    public FieldSymbols clone() {
        FieldSymbols symbols = new FieldSymbols();
        symbols.setAggregate(aggregate);
        symbols.setCalculate(calculate);
        symbols.setDefFormula(isDefFormula);
        symbols.setDefAddDefSubFormula(isDefAddDefSubFormula);
        symbols.setFromAttributionConfig(fromAttributionConfig);
        symbols.tableIds.addAll(tableIds);
        symbols.setAdditiveType(additiveType);
        symbols.setIsDateTime(isDateTime);
        return symbols;
    }


    public boolean isAggregate() {
        return aggregate;
    }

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

    public AdditiveType getAdditiveType() {
        return additiveType;
    }

    public Boolean getIsDateTime() {
        return isDateTime;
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

    public void setFromAttributionConfig(Boolean fromAttributionConfig) {
        this.fromAttributionConfig = fromAttributionConfig;
    }

    public void setAdditiveType(AdditiveType additiveType) {
        this.additiveType = additiveType;
    }

    public void setIsDateTime(Boolean dateTime) {
        isDateTime = dateTime;
    }
}
