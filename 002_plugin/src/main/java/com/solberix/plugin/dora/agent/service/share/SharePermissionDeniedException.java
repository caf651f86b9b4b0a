/*
 * Unchecked exception thrown when a logged-in visitor lacks the agent authorization a share
 * requires.
 */
package com.solberix.plugin.dora.agent.service.share;

/**
 * 当前登录用户没有访问分享对象的 Agent 权限。
 */
public class SharePermissionDeniedException extends RuntimeException {

    public SharePermissionDeniedException(String shareId) {
        super("Share snapshot requires agent permission: " + shareId);
    }
}
