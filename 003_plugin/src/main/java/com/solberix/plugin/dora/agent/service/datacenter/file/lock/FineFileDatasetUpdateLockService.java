/*
 * Guards a file dataset's update submission with a LockUtil lock named after the source id;
 * tryLock refuses an empty source id and unlock ignores one.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file.lock;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.LockUtil;
import com.fr.stable.StringUtils;

/**
 * 基于 LockUtil 的文件数据集提交更新锁实现。
 */
@AutoBind
public class FineFileDatasetUpdateLockService implements FileDatasetUpdateLockService {

    private static final String LOCK_PREFIX = "DORA_FILE_UPDATE_SUBMIT_";

    @Override
    public boolean tryLock(String sourceId) {
        if (StringUtils.isEmpty(sourceId)) {
            return false;
        }
        return LockUtil.tryLock(lockName(sourceId));
    }

    @Override
    public void unlock(String sourceId) {
        if (StringUtils.isEmpty(sourceId)) {
            return;
        }
        LockUtil.unlock(lockName(sourceId));
    }

    /**
     * For example, source id abc gives the lock name DORA_FILE_UPDATE_SUBMIT_abc, so each source
     * id has its own lock.
     */
    private String lockName(String sourceId) {
        return LOCK_PREFIX + sourceId;
    }
}
