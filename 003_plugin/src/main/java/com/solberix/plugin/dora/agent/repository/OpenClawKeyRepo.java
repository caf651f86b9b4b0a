package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyAccessStatRecord;
import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyBean;
import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyStatus;

import java.util.List;

public interface OpenClawKeyRepo {

    void save(OpenClawKeyBean keyBean);

    OpenClawKeyBean findById(String id);

    /**
     * Keys are matched in encrypted form.
     */
    OpenClawKeyBean findByEncryptedKey(String encryptedKey);

    List<OpenClawKeyBean> listByOwnerUserId(String ownerUserId);


    /**
     * Owner and keyword filter the list; sortField and desc set the sort.
     */
    PageResult<OpenClawKeyBean> listAllKey(String ownerUserId, String keyword, String sortField, boolean desc, int page, int size);

    void batchUpdateAccessStats(List<OpenClawKeyAccessStatRecord> statRecords);

    /**
     * Targets one key by its id together with its owner.
     */
    void updateStatusByOwnerUser(String ownerUserId, String id, OpenClawKeyStatus status, long updatedTime);

    /**
     * Sets the status for every key of one owner; the time goes in as updatedTime.
     */
    void updateAllStatusByOwnerUser(String ownerUserId, OpenClawKeyStatus status, long updatedTime);
}
