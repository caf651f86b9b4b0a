/*
 * Describes one filter condition by name, with a flag that chooses between a list of plain values
 * and a list of range values. Both lists are stored whatever the flag says, so a reader decides
 * which list to use by calling isRange. Equals, hashCode and toString cover the flag and all three
 * references.
 */
package com.solberix.plugin.chat.dashboard.connector.transcript;

import java.util.List;

public class FilterTranscript {
    /**
     * true 范围  false 正常
     */
    private boolean range;

    private String conditionName;

    private List<String> normalValue;

    private List<String> rangeValue;

    public boolean isRange() {
        return range;
    }

    public String getConditionName() {
        return conditionName;
    }

    public List<String> getNormalValue() {
        return normalValue;
    }

    public List<String> getRangeValue() {
        return rangeValue;
    }

    public void setRange(boolean range) {
        this.range = range;
    }

    public void setConditionName(String conditionName) {
        this.conditionName = conditionName;
    }

    public void setNormalValue(List<String> normalValue) {
        this.normalValue = normalValue;
    }

    public void setRangeValue(List<String> rangeValue) {
        this.rangeValue = rangeValue;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FilterTranscript)) {
            return false;
        }
        FilterTranscript other = (FilterTranscript) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // The flag is a primitive, so it is compared with a plain inequality. Two filters with
        // identical lists but different flags are unequal.
        if (this.isRange() != other.isRange()) {
            return false;
        }
        Object this$conditionName = this.getConditionName();
        Object other$conditionName = other.getConditionName();
        if (this$conditionName == null ? other$conditionName != null : !this$conditionName.equals(other$conditionName)) {
            return false;
        }
        Object this$normalValue = this.getNormalValue();
        Object other$normalValue = other.getNormalValue();
        if (this$normalValue == null ? other$normalValue != null : !this$normalValue.equals(other$normalValue)) {
            return false;
        }
        Object this$rangeValue = this.getRangeValue();
        Object other$rangeValue = other.getRangeValue();
        // rangeValue is compared even when range is false, so a leftover range list makes two
        // otherwise identical plain filters unequal.
        if (this$rangeValue == null ? other$rangeValue != null : !this$rangeValue.equals(other$rangeValue)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof FilterTranscript;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // The flag adds 79 when true and 97 when false. With range false and every other field
        // null, the hash goes 1, 156, 9247, 545616, 32191387.
        result = result * PRIME + (this.isRange() ? 79 : 97);
        Object $conditionName = this.getConditionName();
        result = result * PRIME + ($conditionName == null ? 43 : $conditionName.hashCode());
        Object $normalValue = this.getNormalValue();
        result = result * PRIME + ($normalValue == null ? 43 : $normalValue.hashCode());
        Object $rangeValue = this.getRangeValue();
        result = result * PRIME + ($rangeValue == null ? 43 : $rangeValue.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "FilterTranscript(range=" + this.isRange() + ", conditionName=" + this.getConditionName() + ", normalValue=" + this.getNormalValue() + ", rangeValue=" + this.getRangeValue() + ")";
    }
}
