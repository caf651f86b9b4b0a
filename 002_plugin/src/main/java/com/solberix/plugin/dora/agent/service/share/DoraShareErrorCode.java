/*
 * Holds the share module's error codes as string constants, and the private constructor stops
 * instantiation.
 */
package com.solberix.plugin.dora.agent.service.share;

/**
 * Dora 分享模块错误码。
 */
public final class DoraShareErrorCode {

    /**
     * 无权操作分享资源
     */
    public static final String PERMISSION_DENIED = "81216006";

    public static final String PUBLIC_DISABLED = "81216007";

    private DoraShareErrorCode() {
    }
}
