/*
 * Immutable value that files one analysis behaviour under a time dimension at a given time unit,
 * keyed by table name, dimension name and time unit type. A parser context keeps a list of these
 * and returns every behaviour stored for the same table, field and unit. All four parts take part
 * in matching, so the same field at two different units holds two separate sets of behaviours.
 * Equality and hashing cover all four fields, null included.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;

/**
 * @Description:添加已经salve过的时间维的对应时间粒度
 */
public class AttachTimeUnitBehaviour {
    private final String dimensionName;
    private final String dimensionTableName;
    private final TimeUnitType timeUnitType;
    private final AnalysisBehaviour analysisBehaviour;

    /**
     * As with the dimension record, the dimension name comes before the table name. The parser
     * context passes table first and swaps the two when it builds this object.
     */
    public AttachTimeUnitBehaviour(String dimensionName, String dimensionTableName, TimeUnitType timeUnitType, AnalysisBehaviour analysisBehaviour) {
        this.dimensionName = dimensionName;
        this.dimensionTableName = dimensionTableName;
        this.timeUnitType = timeUnitType;
        this.analysisBehaviour = analysisBehaviour;
    }

    public String getDimensionName() {
        return this.dimensionName;
    }

    public String getDimensionTableName() {
        return this.dimensionTableName;
    }

    public TimeUnitType getTimeUnitType() {
        return this.timeUnitType;
    }

    public AnalysisBehaviour getAnalysisBehaviour() {
        return this.analysisBehaviour;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AttachTimeUnitBehaviour)) return false;
        final AttachTimeUnitBehaviour other = (AttachTimeUnitBehaviour) o;
        // Requires the other object's canEqual to accept this one too, which keeps equals
        // symmetric when a subclass narrows canEqual.
        if (!other.canEqual((Object) this)) return false;
        final Object this$dimensionName = this.getDimensionName();
        final Object other$dimensionName = other.getDimensionName();
        if (this$dimensionName == null ? other$dimensionName != null : !this$dimensionName.equals(other$dimensionName))
            return false;
        final Object this$dimensionTableName = this.getDimensionTableName();
        final Object other$dimensionTableName = other.getDimensionTableName();
        if (this$dimensionTableName == null ? other$dimensionTableName != null : !this$dimensionTableName.equals(other$dimensionTableName))
            return false;
        final Object this$timeUnitType = this.getTimeUnitType();
        final Object other$timeUnitType = other.getTimeUnitType();
        if (this$timeUnitType == null ? other$timeUnitType != null : !this$timeUnitType.equals(other$timeUnitType))
            return false;
        final Object this$analysisBehaviour = this.getAnalysisBehaviour();
        final Object other$analysisBehaviour = other.getAnalysisBehaviour();
        if (this$analysisBehaviour == null ? other$analysisBehaviour != null : !this$analysisBehaviour.equals(other$analysisBehaviour))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof AttachTimeUnitBehaviour;
    }

    @Override
    public int hashCode() {
        // Uses the same scheme of multiplying by 59 and using 43 for null, over four fields. With
        // every field null the value is 357642*59+43 = 21100921, and bigger hashes wrap around in
        // int arithmetic.
        final int PRIME = 59;
        int result = 1;
        final Object $dimensionName = this.getDimensionName();
        result = result * PRIME + ($dimensionName == null ? 43 : $dimensionName.hashCode());
        final Object $dimensionTableName = this.getDimensionTableName();
        result = result * PRIME + ($dimensionTableName == null ? 43 : $dimensionTableName.hashCode());
        final Object $timeUnitType = this.getTimeUnitType();
        result = result * PRIME + ($timeUnitType == null ? 43 : $timeUnitType.hashCode());
        final Object $analysisBehaviour = this.getAnalysisBehaviour();
        result = result * PRIME + ($analysisBehaviour == null ? 43 : $analysisBehaviour.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints each field through its getter, so null fields appear as the word null.
        return "AttachTimeUnitBehaviour(dimensionName=" + this.getDimensionName() + ", dimensionTableName=" + this.getDimensionTableName() + ", timeUnitType=" + this.getTimeUnitType() + ", analysisBehaviour=" + this.getAnalysisBehaviour() + ")";
    }
}
