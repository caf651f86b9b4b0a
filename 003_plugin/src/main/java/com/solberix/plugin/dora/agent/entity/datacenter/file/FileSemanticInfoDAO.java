/*
 * Gives BaseDAO the FileSemanticInfoEntity type and the DAOSession it needs to read and write file
 * semantic records.
 */
package com.solberix.plugin.dora.agent.entity.datacenter.file;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 文件语义的DAO
 */
public class FileSemanticInfoDAO extends BaseDAO<FileSemanticInfoEntity> {

    public FileSemanticInfoDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<FileSemanticInfoEntity> getEntityClass() {
        return FileSemanticInfoEntity.class;
    }
}
