/*
 * Declares storage for permission entities, which can be addressed by id or by code. Upsert and
 * delete go by code, while findByIds serves bulk lookups by id. The Enabled variants return only
 * enabled rows, either overall or for one permission type.
 */
package com.solberix.plugin.dora.auth.repository;

import com.solberix.plugin.dora.auth.entity.DoraPermissionEntity;
import com.solberix.plugin.dora.auth.enums.DoraPermissionType;

import java.util.List;
import java.util.Optional;

public interface DoraPermissionRepo {

    void save(DoraPermissionEntity entity);

    void saveOrUpdateByCode(DoraPermissionEntity entity);

    Optional<DoraPermissionEntity> findById(String id);

    Optional<DoraPermissionEntity> findByCode(String code);

    List<DoraPermissionEntity> findByIds(List<String> ids);

    List<DoraPermissionEntity> findAllEnabled();

    List<DoraPermissionEntity> listByPermissionType(DoraPermissionType permissionType);

    List<DoraPermissionEntity> listEnabledByPermissionType(DoraPermissionType permissionType);

    void deleteByCode(String code);
}
