/*
 * Immutable value that links one analysis behaviour to a dimension, identified by table name and
 * dimension name. A parser context keeps a list of these and later returns every behaviour filed
 * under a given table and field. Equality and hashing cover all three fields, so two records built
 * from the same values compare equal, even when both dimension names are null.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;

import org.jetbrains.annotations.Nullable;

/**
 * @Description:定义已经salve过的维度
 */

public class AttachDimensionBehaviour {
    /**
     * May be null; the context's lookup compares it with StringUtils.equals, which treats two
     * nulls as a match.
     */
    @Nullable
    private final String dimensionName;
    private final String dimensionTableName;
    private final AnalysisBehaviour analysisBehaviour;

    /**
     * Takes the dimension name before the table name. This is the reverse of the table-then-field
     * order used by the parser context methods that build these records.
     */
    public AttachDimensionBehaviour(@Nullable String dimensionName, String dimensionTableName, AnalysisBehaviour analysisBehaviour){
        this.dimensionName = dimensionName;
        this.dimensionTableName = dimensionTableName;
        this.analysisBehaviour = analysisBehaviour;
    }
    @Nullable
    public String getDimensionName() {
        return dimensionName;
    }

    public String getDimensionTableName() {
        return dimensionTableName;
    }

    public AnalysisBehaviour getAnalysisBehaviour() {
        return analysisBehaviour;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AttachDimensionBehaviour)) return false;
        final AttachDimensionBehaviour other = (AttachDimensionBehaviour) o;
        // The other side's canEqual must also accept this object, so a subclass that overrides
        // canEqual to refuse plain instances keeps equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$dimensionName = this.getDimensionName();
        final Object other$dimensionName = other.getDimensionName();
        if (this$dimensionName == null ? other$dimensionName != null : !this$dimensionName.equals(other$dimensionName))
            return false;
        final Object this$dimensionTableName = this.getDimensionTableName();
        final Object other$dimensionTableName = other.getDimensionTableName();
        if (this$dimensionTableName == null ? other$dimensionTableName != null : !this$dimensionTableName.equals(other$dimensionTableName))
            return false;
        final Object this$analysisBehaviour = this.getAnalysisBehaviour();
        final Object other$analysisBehaviour = other.getAnalysisBehaviour();
        if (this$analysisBehaviour == null ? other$analysisBehaviour != null : !this$analysisBehaviour.equals(other$analysisBehaviour))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof AttachDimensionBehaviour;
    }

    @Override
    public int hashCode() {
        // Folds each field into a running value as result times 59 plus the field's hash, with 43
        // used for null. With all three fields null this gives ((1*59+43)*59+43)*59+43 = 357642,
        // and larger values wrap in int arithmetic.
        final int PRIME = 59;
        int result = 1;
        final Object $dimensionName = this.getDimensionName();
        result = result * PRIME + ($dimensionName == null ? 43 : $dimensionName.hashCode());
        final Object $dimensionTableName = this.getDimensionTableName();
        result = result * PRIME + ($dimensionTableName == null ? 43 : $dimensionTableName.hashCode());
        final Object $analysisBehaviour = this.getAnalysisBehaviour();
        result = result * PRIME + ($analysisBehaviour == null ? 43 : $analysisBehaviour.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AttachDimensionBehaviour(dimensionName=" + this.getDimensionName() + ", dimensionTableName=" + this.getDimensionTableName() + ", analysisBehaviour=" + this.getAnalysisBehaviour() + ")";
    }
}
