package com.solberix.plugin.conversation.model.bi;

/**
 * 行为，这里是action
 */
public interface Behaviour extends AiModel {
}
