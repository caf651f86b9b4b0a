/*
 * Unchecked exception signalling that a share can only be seen after logging in.
 */
package com.solberix.plugin.dora.agent.service.share;

/**
 * 平台分享快照需要先登录。
 */
public class ShareLoginRequiredException extends RuntimeException {

    public ShareLoginRequiredException(String shareId) {
        super("Share snapshot requires login: " + shareId);
    }
}
