/*
 * Contract for turning one kind of preprocessing behaviour into a measure modify request;
 * getBehaviourClass names the behaviour type each implementation accepts.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.preprocess;

import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.PreprocessingBehaviour;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;

public interface ItemPreprocessor<T extends PreprocessingBehaviour> {
    MeasureModifyRequestBean generateModifyBean(WidgetGenerationContext context, T behaviour);

    Class<T> getBehaviourClass();
}
