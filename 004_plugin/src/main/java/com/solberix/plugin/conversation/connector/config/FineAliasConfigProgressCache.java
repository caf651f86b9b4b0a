/*
 * Keeps alias-configuration progress per subject id in a map named aliasConfigProgress, taken from
 * the platform collections client, and drops an entry once a read sees its job finished. A put
 * stores the progress bean. A get returns it, and removes it when the counts of succeeded and
 * failed table names together equal the table total. After that removal, the next get for the same
 * subject returns null.
 */
package com.solberix.plugin.conversation.connector.config;

import com.solberix.plugin.conversation.bean.copilot.AliasConfigProgressBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.collections.FineCollections;
import com.fr.collections.api.FineMap;

import java.util.Objects;

@AutoBind
public class FineAliasConfigProgressCache implements AliasConfigProgressCache {

    private static final String ALIAS_CONFIG_PROGRESS = "aliasConfigProgress";

    private final FineMap<String, AliasConfigProgressBean> autoAliasConfigProgressMap;

    public FineAliasConfigProgressCache() {
        autoAliasConfigProgressMap = FineCollections.getInstance().getClient().getMap(ALIAS_CONFIG_PROGRESS);
    }

    @Override
    public void putAliasConfigProgressCache(String subjectId, AliasConfigProgressBean aliasConfigProgressBean) {
        autoAliasConfigProgressMap.put(subjectId, aliasConfigProgressBean);
    }

    @Override
    public AliasConfigProgressBean getAliasConfigProgressCache(String subjectId) {
        AliasConfigProgressBean aliasConfigProgressBean = autoAliasConfigProgressMap.get(subjectId);
        // Unknown subject ids, and subjects whose entry was already removed after completion, both
        // yield null.
        if (Objects.isNull(aliasConfigProgressBean)) {
            return null;
        }
        // Example: with tableSize 10, 7 succeeded and 3 failed sum to 10, so the entry is removed
        // but this final snapshot is still returned; 7 and 2 leave it cached.
        int successTableSize = aliasConfigProgressBean.getCurrentSuccessTableNames().size();
        int failedTableSize = aliasConfigProgressBean.getCurrentFailedTableNames().size();
        /* 任务运行结束移除缓存 */
        if (successTableSize + failedTableSize == aliasConfigProgressBean.getTableSize()) {
            removeAliasConfigProgressCache(subjectId);
        }
        return aliasConfigProgressBean;
    }

    @Override
    public void removeAliasConfigProgressCache(String subjectId) {
        autoAliasConfigProgressMap.remove(subjectId);
    }
}
