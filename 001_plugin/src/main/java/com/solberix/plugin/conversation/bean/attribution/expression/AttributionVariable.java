/*
 * Declares the parent and child links that attribution tree nodes read and update; either getter
 * may return null at an end of the chain.
 */
package com.solberix.plugin.conversation.bean.attribution.expression;

import org.jetbrains.annotations.Nullable;

/**
 * 归因树中的变量接口
 */
public interface AttributionVariable {

    /**
     * 获取父节点
     * @return 父节点
     */
    @Nullable
    AttributionVariable getParent();

    /**
     * 获取子节点
     * @return 子节点
     */
    @Nullable
    AttributionVariable getChildren();

    void setParent(AttributionVariable parent);

    void setChildren(AttributionVariable children);
}
