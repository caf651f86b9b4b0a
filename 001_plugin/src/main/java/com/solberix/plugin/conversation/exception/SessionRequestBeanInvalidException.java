/*
 * Unchecked exception whose fixed message rejects a session request lacking both subject id and
 * tag id.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 会话请求入参非法异常,主题id和标签id同时为空
 *
 */
public class SessionRequestBeanInvalidException extends RuntimeException {

    public SessionRequestBeanInvalidException() {
        super("Subject id and tag id can not be both null.");
    }

}
