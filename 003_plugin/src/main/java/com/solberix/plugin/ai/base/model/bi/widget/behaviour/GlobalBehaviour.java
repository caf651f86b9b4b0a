/*
 * Ties one Item and an index to two ordered lists, one of preprocessing behaviours and one of
 * analysis behaviours. The default methods append to those lists in call order.
 */
package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.bi.Behaviour;
import com.solberix.plugin.ai.base.model.bi.widget.Item;

import java.util.List;

public interface GlobalBehaviour extends Behaviour {
    List<PreprocessingBehaviour> getPreprocessingBehaviours();

    List<AnalysisBehaviour> getAnalysisBehaviours();

    Item getItem();

    Integer getIndex();

    /**
     * Adds go through the getter, so it must return the live modifiable list: a copy loses the
     * addition, and an unmodifiable list throws UnsupportedOperationException.
     */
    default void addPreprocessingBehaviour(PreprocessingBehaviour behaviour) {
        this.getPreprocessingBehaviours().add(behaviour);
    }

    default void addAnalysisBehaviour(AnalysisBehaviour behaviour) {
        this.getAnalysisBehaviours().add(behaviour);
    }

    default void addPreprocessingBehaviours(List<? extends PreprocessingBehaviour> behaviours) {
        this.getPreprocessingBehaviours().addAll(behaviours);
    }

    default void addAnalysisBehaviours(List<? extends AnalysisBehaviour> behaviours) {
        this.getAnalysisBehaviours().addAll(behaviours);
    }

}
