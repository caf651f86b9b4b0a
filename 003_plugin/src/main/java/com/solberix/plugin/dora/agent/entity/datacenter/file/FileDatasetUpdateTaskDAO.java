/*
 * Binds the generic BaseDAO data operations to FileDatasetUpdateTaskEntity, passing the session up
 * and naming that class as the entity type it manages.
 */
package com.solberix.plugin.dora.agent.entity.datacenter.file;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 文件数据集更新任务 DAO
 */
public class FileDatasetUpdateTaskDAO extends BaseDAO<FileDatasetUpdateTaskEntity> {

    public FileDatasetUpdateTaskDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<FileDatasetUpdateTaskEntity> getEntityClass() {
        return FileDatasetUpdateTaskEntity.class;
    }
}
