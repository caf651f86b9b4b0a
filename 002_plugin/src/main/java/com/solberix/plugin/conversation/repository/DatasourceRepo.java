/*
 * Storage contract for datasource entities: save, removal by one id or a set of ids, and lookup of
 * all, by type, by one id or by a set of ids.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.entity.datasource.DatasourceEntity;

import java.util.List;
import java.util.Set;

public interface DatasourceRepo {
    void save(DatasourceEntity entity);

    void remove(String id);

    void removeByIds(Set<String> ids);

    List<DatasourceEntity> findAll();

    List<DatasourceEntity> findByType(String type);

    DatasourceEntity findById(String id);

    List<DatasourceEntity> findByIds(Set<String> ids);
}
