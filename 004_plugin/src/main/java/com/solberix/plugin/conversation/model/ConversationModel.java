package com.solberix.plugin.conversation.model;

/**
 * 和问数场景相关的 model ，涉及到json{序列化,反序列化}就去实现这个
 */
public interface ConversationModel {
}
