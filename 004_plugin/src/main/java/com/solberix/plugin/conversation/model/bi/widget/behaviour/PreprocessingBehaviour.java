/*
 * Marker type that groups preprocessing behaviours under the Behaviour contract.
 */
package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.bi.Behaviour;

public interface PreprocessingBehaviour extends Behaviour {
}
