/*
 * Contract for steps that apply one kind of behaviour to a widget under generation: each names the
 * behaviour class it handles and its assemble order, and applies that behaviour.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.plugin.ai.base.model.bi.Behaviour;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;

public interface BehaviourWidgetAssembly<T extends Behaviour> {
    Class<T> getBehaviourClass();

    void assemble(WidgetGenerationContext context, T behaviour, ChartType chartType);

    int getAssembleOrder();

    /**
     * Compares exact classes, so an instance of a subclass of the handled behaviour is not
     * accepted.
     */
    default boolean accept(T behaviour) {
        return behaviour.getClass().equals(getBehaviourClass());
    }
}
