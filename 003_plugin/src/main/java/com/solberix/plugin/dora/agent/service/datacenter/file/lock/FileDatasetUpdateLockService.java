package com.solberix.plugin.dora.agent.service.datacenter.file.lock;

/**
 * 文件数据集提交更新锁服务。
 */
public interface FileDatasetUpdateLockService {
    /**
     * 为文件数据集提交更新动作加锁。
     */
    boolean tryLock(String sourceId);

    /**
     * 释放文件数据集提交更新动作锁。
     */
    void unlock(String sourceId);
}
