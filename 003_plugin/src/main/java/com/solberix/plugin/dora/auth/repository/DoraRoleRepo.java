/*
 * Declares storage for roles, addressed by id or by code, with upsert and delete by code. Bulk
 * reads go by codes, ids, role type, or all roles. The Enabled variants return only enabled roles.
 */
package com.solberix.plugin.dora.auth.repository;

import com.solberix.plugin.dora.auth.entity.DoraRoleEntity;
import com.solberix.plugin.dora.auth.enums.DoraRoleType;

import java.util.List;
import java.util.Optional;

public interface DoraRoleRepo {

    void save(DoraRoleEntity entity);

    void saveOrUpdateByCode(DoraRoleEntity entity);

    Optional<DoraRoleEntity> findById(String id);

    Optional<DoraRoleEntity> findByCode(String code);

    List<DoraRoleEntity> findByCodes(List<String> codes);

    List<DoraRoleEntity> findEnabledByCodes(List<String> codes);

    List<DoraRoleEntity> listByRoleType(DoraRoleType roleType);

    List<DoraRoleEntity> listEnabledByRoleType(DoraRoleType roleType);

    List<DoraRoleEntity> findAllEnabled();

    List<DoraRoleEntity> findByIds(List<String> ids);

    void deleteByCode(String code);
}
