/*
 * Contract that turns one kind of preprocessing behaviour into a measure modify request for a
 * widget context, and exposes the behaviour class each implementation handles.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.preprocess;

import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.PreprocessingBehaviour;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;

public interface ItemPreprocessor<T extends PreprocessingBehaviour> {

    MeasureModifyRequestBean generateModifyBean(WidgetGenerationContext context, T behaviour);

    Class<T> getBehaviourClass();
}
