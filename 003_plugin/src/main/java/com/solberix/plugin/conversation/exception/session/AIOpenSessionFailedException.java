/*
 * Unchecked exception for a failure to open a session; the fixed message carries no cause and no
 * session id.
 */
package com.solberix.plugin.conversation.exception.session;

/**
 * AI Server - AIOpenSessionFailedException.
 * <p>
 * 打开会话失败异常.
 *
 */
public class AIOpenSessionFailedException extends RuntimeException {
    public AIOpenSessionFailedException() {
        super("failed to open session");
    }
}
