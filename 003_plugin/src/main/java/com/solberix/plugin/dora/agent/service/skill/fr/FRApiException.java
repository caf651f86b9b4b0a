/*
 * Unchecked failure that carries a numeric status and a string code next to the message; the
 * status alone drives isAuthFailure.
 */
package com.solberix.plugin.dora.agent.service.skill.fr;

/**
 * FR 调用失败：带 HTTP 风格的状态码（-1 表示本地配置或上下文错误）与错误码。
 * 状态码 401 表示需要（重新）登录 FR。
 */
public class FRApiException extends RuntimeException {

    private final int status;
    private final String code;

    public FRApiException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    /**
     * Only exactly 401 counts; 403, other error statuses and the local -1 status do not.
     */
    public boolean isAuthFailure() {
        return status == 401;
    }
}
