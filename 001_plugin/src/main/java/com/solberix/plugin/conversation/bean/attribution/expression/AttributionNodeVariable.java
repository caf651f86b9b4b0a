/*
 * Holds one node of an attribution tree: optional start and end values for one metric id, plus one
 * parent link and one child link, each a single AttributionVariable rather than a list; Lombok
 * supplies the remaining accessors and both constructors.
 */
package com.solberix.plugin.conversation.bean.attribution.expression;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * 表示归因树的节点<br>
 * 只包含根节点和叶节点（分子），且节点之间存在父子关联<br>
 * parent为null时，即为根节点<br>
 * children为null时，即为子节点<br>
 * </p>
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AttributionNodeVariable implements AttributionVariable{
    @Nullable
    private Double startValue;
    @Nullable
    private Double endValue;
    private String metricId;
    @Nullable
    private AttributionVariable children;
    @Nullable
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
