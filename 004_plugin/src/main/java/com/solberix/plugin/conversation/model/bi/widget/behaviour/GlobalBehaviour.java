/*
 * Contract for a behaviour that bundles lists of preprocessing and analysis behaviours with an
 * Item and a position index. Its default methods append to those lists through the getters.
 */
package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.bi.Behaviour;
import com.solberix.plugin.conversation.model.bi.widget.Item;

import java.util.List;

public interface GlobalBehaviour extends Behaviour {
    /**
     * 获取预处理行为
     */
    List<PreprocessingBehaviour> getPreprocessingBehaviours();

    /**
     * 获取分析行为
     */
    List<AnalysisBehaviour> getAnalysisBehaviours();

    /**
     * 等号另一侧的Item
     */
    Item getItem();

    /**
     * 获取全局行为的位置索引
     */
    Integer getIndex();

    /**
     * 添加一个预处理行为
     */
    default void addPreprocessingBehaviour(PreprocessingBehaviour behaviour) {
        // Adds directly into the list the getter returns, so implementations must return a
        // mutable, non-null list and not a copy.
        getPreprocessingBehaviours().add(behaviour);
    }

    /**
     * 添加一个分析行为
     */
    default void addAnalysisBehaviour(AnalysisBehaviour behaviour) {
        getAnalysisBehaviours().add(behaviour);
    }

    /**
     * 添加预处理行为list
     */
    default void addPreprocessingBehaviours(List<? extends PreprocessingBehaviour> behaviours) {
        // A null argument makes addAll throw NullPointerException; an empty list leaves the
        // behaviours unchanged.
        getPreprocessingBehaviours().addAll(behaviours);
    }

    /**
     * 添加分析行为list
     */
    default void addAnalysisBehaviours(List<? extends AnalysisBehaviour> behaviours) {
        getAnalysisBehaviours().addAll(behaviours);
    }

}
