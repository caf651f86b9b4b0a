/*
 * Unchecked exception raised when public visibility is requested while public sharing is off.
 */
package com.solberix.plugin.dora.agent.service.share;

/**
 * 系统关闭公网分享时拒绝创建或升级公开分享。
 */
public class SharePublicDisabledException extends RuntimeException {

    public SharePublicDisabledException() {
        super("Public share is disabled");
    }
}
