package com.solberix.plugin.conversation.bean.attribution.expression;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * 表示归因树中的二元运算：left operator right<br>
 * 左右两侧可以是指标节点，也可以是另一个二元运算<br>
 * </p>
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AttributionBinaryVariable implements AttributionVariable {

    @Nullable
    private AttributionVariable left;

    @Nullable
    private AttributionVariable right;

    private AttributionOperator operator;

    /**
     * A binary expression links down through left and right; this link stays null unless set.
     */
    @Nullable
    private AttributionVariable children;

    /**
     * Left out of equals, hashCode and toString: the sides link back to this expression.
     */
    @Nullable
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private AttributionVariable parent;

    @Nullable
    @Override
    public AttributionVariable getChildren() {
        return children;
    }

    @Nullable
    @Override
    public AttributionVariable getParent() {
        return parent;
    }
}
