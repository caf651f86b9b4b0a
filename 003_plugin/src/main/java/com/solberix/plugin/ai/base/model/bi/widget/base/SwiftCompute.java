/*
 * A model object that wraps a single SwiftComputeType with value semantics. Two instances are
 * equal exactly when their compute types are equal or both null, and the hash follows the same
 * field.
 */
package com.solberix.plugin.ai.base.model.bi.widget.base;

import com.solberix.plugin.ai.base.model.Model;
import com.solberix.plugin.ai.base.model.bi.AiModel;

@Model("SwiftCompute")
public class SwiftCompute implements AiModel {
    private SwiftComputeType computeType;

    public SwiftCompute() {
    }

    public SwiftComputeType getComputeType() {
        return this.computeType;
    }

    public void setComputeType(final SwiftComputeType computeType) {
        this.computeType = computeType;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SwiftCompute)) return false;
        final SwiftCompute other = (SwiftCompute) o;
        // Asking the other object's canEqual keeps equality symmetric if a subclass narrows
        // canEqual.
        if (!other.canEqual((Object) this)) return false;
        final Object this$computeType = this.getComputeType();
        final Object other$computeType = other.getComputeType();
        if (this$computeType == null ? other$computeType != null : !this$computeType.equals(other$computeType))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SwiftCompute;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $computeType = this.getComputeType();
        // With a null computeType the result is 1*59+43 = 102. An enum's hash is identity-based,
        // so the value for a set type differs from run to run.
        result = result * PRIME + ($computeType == null ? 43 : $computeType.hashCode());
        return result;
    }

    public String toString() {
        return "SwiftCompute(computeType=" + this.getComputeType() + ")";
    }
}
