/*
 * Brings the stored conversation data version up to the current one while holding a named lock:
 * upgrade reads the stored version, runs the registered upgrade actions later than it in version
 * order, then writes the current version back. getVersionInDB turns unparseable stored values into
 * substitute versions, and the downgrade branch does nothing. The current version is written only
 * after every chosen action has finished, so a failure leaves the old value for the next call.
 */
package com.solberix.plugin.conversation.upgrade;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersionConfig;
import com.solberix.plugin.conversation.util.LockUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 说明:Conversation 升级的管理类
 */
@AutoBind
public class ConversationUpgradeManager {
    /**
     * Key for the LockUtil.lock and unlock pair that brackets the version read, the actions and
     * the version write.
     */
    private static final String CONVERSATION_UPGRADE_LOCK = "CONVERSATION_UPGRADE_LOCK";
    
    // 兼容老版本: 三段式版本 0.1.0
    private static final String LEGACY_VERSION_0_1_0 = "0.1.0";
    /**
     * Every ConversationUpgradeAction bean, gathered once when this manager is built.
     */
    private final List<ConversationUpgradeAction> upgradeActions = ConversationContext.getBeans(ConversationUpgradeAction.class);

    public void upgrade() {
        try {
            LockUtil.lock(CONVERSATION_UPGRADE_LOCK);
            // 先获取数据库中的版本，再与当前版本比较
            ConversationVersion originVersion = getVersionInDB();
            if (ConversationVersion.getCurrentVersion().isLater(originVersion)) {
                doUpgrade(originVersion);
            }

            if (originVersion.isLater(ConversationVersion.getCurrentVersion())) {
                doDowngrade();
            }
            // Reached only without an exception, so the current version is also stored when no
            // action ran or when the stored value fell back to the Integer.MAX_VALUE version.
            ConversationVersionConfig.getInstance().setVersion(ConversationVersion.getCurrentVersion().toString());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Data agent do upgrade error:", e);
        } finally {
            LockUtil.unlock(CONVERSATION_UPGRADE_LOCK);
        }
    }


    private void doUpgrade(ConversationVersion originVersion) {
        // Keeps only actions later than the stored version and orders them with
        // ConversationVersion's comparator before running them one at a time.
        List<ConversationUpgradeAction> filteredUpgradeActions = upgradeActions.stream()
                .filter(u -> u.getVersion().isLater(originVersion))
                .sorted(Comparator.comparing(ConversationUpgradeAction::getVersion, ConversationVersion.getComparator()))
                .collect(Collectors.toList());

        for (ConversationUpgradeAction upgradeAction : filteredUpgradeActions) {
            FineLoggerFactory.getLogger().info("Conversation version [{}] start do upgrade action.", upgradeAction.getVersion());
            try {
                upgradeAction.action();
                FineLoggerFactory.getLogger().info("Conversation version [{}] do upgrade action success.", upgradeAction.getVersion());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e, "Conversation version [{}] do upgrade action failed.", upgradeAction.getVersion());
                // Rethrowing stops the remaining actions; ones that already ran are not undone and
                // pass the filter again on the next upgrade, because the stored version was not
                // advanced.
                throw e;
            }
        }
    }

    private void doDowngrade() {
        // Conversation 目前没有降级操作
    }

    /**
     * Parses the stored version; on IllegalArgumentException it reads the value again and chooses
     * a substitute.
     */
    private ConversationVersion getVersionInDB() {
        try {
            String version = ConversationVersionConfig.getInstance().getVersion();
            return ConversationVersion.parseVersion(version);
        } catch (IllegalArgumentException e) {
            // 可能是三段式版本（如 0.1.0），尝试按老版本处理
            String version = ConversationVersionConfig.getInstance().getVersion();
            // For "0.1.0" the result is 2026.0.1.0; for "1.2.3" only a log line is written before
            // the fallback; a value such as "abc" goes straight to the fallback.
            if (isLegacyThreePartVersion(version)) {
                // 老版本 0.1.0 映射到 2026.0.1.0，以执行其后的升级
                if (LEGACY_VERSION_0_1_0.equals(version)) {
                    FineLoggerFactory.getLogger().info("Legacy 3-part version {} detected, mapping to 2026.0.1.0.", version);
                    return new ConversationVersion("2026", 0, 1, 0);
                }
                // 其他老版本，升级不需要处理，返回一个不可升级的版本
                FineLoggerFactory.getLogger().info("Legacy 3-part version {} detected, skipping upgrade.", version);
            }
            // Fallback for every unparseable value except "0.1.0": a version whose first part is
            // Integer.MAX_VALUE, which upgrade then compares with the current version before
            // storing the current one.
            return new ConversationVersion(Integer.MAX_VALUE, 0, 0);
        }
    }

    /**
     * 判断是否为老的三段式版本（如 0.1.0）
     */
    private boolean isLegacyThreePartVersion(String version) {
        // An empty value never counts as a legacy version.
        if (StringUtils.isEmpty(version)) {
            return false;
        }
        // 简单正则匹配：数字.数字.数字
        return version.matches("\\d+\\.\\d+\\.\\d+");
    }


}
