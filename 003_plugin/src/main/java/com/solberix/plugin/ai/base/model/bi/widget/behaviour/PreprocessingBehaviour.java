package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.bi.Behaviour;

/**
 * 预处理行为
 * Marker interface with no members of its own; it only groups behaviours by kind.
 */
public interface PreprocessingBehaviour extends Behaviour {
}
