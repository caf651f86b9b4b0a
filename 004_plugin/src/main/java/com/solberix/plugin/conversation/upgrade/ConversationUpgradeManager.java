/*
 * Migrates stored conversation data to the running version under a named lock. It reads the stored
 * version, runs the newer registered actions in ascending version order, and then records the
 * current version. An action failure propagates out of upgrade, so the version is not recorded;
 * the lock is released in finally either way.
 */
package com.solberix.plugin.conversation.upgrade;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersionConfig;
import com.solberix.plugin.conversation.util.LockUtil;
import com.fr.log.FineLoggerFactory;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

@AutoBind
public class ConversationUpgradeManager {
    private static final String CONVERSATION_UPGRADE_LOCK = "CONVERSATION_UPGRADE_LOCK";
    /**
     * Every ConversationUpgradeAction bean, gathered once when this manager is built.
     */
    private final List<ConversationUpgradeAction> upgradeActions = ConversationContext.getBeans(ConversationUpgradeAction.class);

    public void upgrade() {
        try {
            LockUtil.lock(CONVERSATION_UPGRADE_LOCK);
            ConversationVersion originVersion = getVersionInDB();
            if (ConversationVersion.getCurrentVersion().isLater(originVersion)) {
                doUpgrade(originVersion);
            }
            if (originVersion.isLater(ConversationVersion.getCurrentVersion())) {
                doDowngrade();
            }
            // Also written when the versions are equal; reached only when no action threw.
            ConversationVersionConfig.getInstance().setVersion(ConversationVersion.getCurrentVersion().toString());
        } finally {
            LockUtil.unlock(CONVERSATION_UPGRADE_LOCK);
        }
    }

    private void doUpgrade(ConversationVersion originVersion) {
        // Keeps only actions strictly later than the stored version: with 3.1.0 stored and actions
        // 3.1.0, 4.0.0 and 3.2.0, it runs 3.2.0 and then 4.0.0.
        List<ConversationUpgradeAction> filteredUpgradeActions = upgradeActions.stream()
                .filter(u -> u.getVersion().isLater(originVersion))
                .sorted(Comparator.comparing(ConversationUpgradeAction::getVersion, ConversationVersion.getComparator())).collect(Collectors.toList());

        for (ConversationUpgradeAction upgradeAction : filteredUpgradeActions) {
            FineLoggerFactory.getLogger().info("Conversation version [{}] start do upgrade action.", upgradeAction.getVersion());
            try {
                upgradeAction.action();
                FineLoggerFactory.getLogger().info("Conversation version [{}] do upgrade action success.", upgradeAction.getVersion());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e, "Conversation version [{}] do upgrade action failed.", upgradeAction.getVersion());
                // Rethrown so the remaining actions are skipped and upgrade aborts.
                throw e;
            }
        }
    }

    private void doDowngrade() {
    }

    private ConversationVersion getVersionInDB() {
        try {
            String version = ConversationVersionConfig.getInstance().getVersion();
            return ConversationVersion.parseVersion(version);
        } catch (IllegalArgumentException e) {
            return new ConversationVersion(3, 0, 0);
        }
    }
}
