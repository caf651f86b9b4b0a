package com.solberix.plugin.ai.base.session;

/**
 * 会话上下文接口，可扩展不同会话类型专用的上下文
 */
public interface SessionContext {
}
