/*
 * Static check that either lets a visitor see a share or throws the matching exception. A public
 * share passes for any visitor, even null, while public sharing is switched on. Every other case
 * needs an agent-authorized visitor: null or anonymous visitors get a login-required error, and
 * plain logged-in visitors get a permission error.
 */
package com.solberix.plugin.dora.agent.service.share;

import com.solberix.plugin.dora.agent.entity.share.DoraShareSnapshotEntity;

/**
 * 分享快照访问保护。
 */
public final class ShareAccessGuard {

    private ShareAccessGuard() {
    }

    public static void requireVisible(DoraShareSnapshotEntity snapshot, ShareVisitor visitor, boolean publicShareEnabled) {
        requireVisible(snapshot.getId(), snapshot.getVisibility(), visitor, publicShareEnabled);
    }

    public static void requireVisible(String shareId, String visibility, ShareVisitor visitor, boolean publicShareEnabled) {
        if (ShareVisibility.fromCode(visibility).isPublic() && publicShareEnabled) {
            return;
        }
        // Otherwise only a logged-in visitor with agent permission may see the share.
        if (visitor == null || visitor == ShareVisitor.ANONYMOUS) {
            throw new ShareLoginRequiredException(shareId);
        }
        if (visitor != ShareVisitor.AGENT_AUTHORIZED) {
            throw new SharePermissionDeniedException(shareId);
        }
    }
}
