/*
 * Declares storage linking roles to permissions: add a link, read the links of several roles, or
 * delete every link of one permission or one role.
 */
package com.solberix.plugin.dora.auth.repository;

import com.solberix.plugin.dora.auth.entity.DoraRolePermissionEntity;

import java.util.List;

public interface DoraRolePermissionRepo {

    void save(DoraRolePermissionEntity entity);

    List<DoraRolePermissionEntity> findByRoleIds(List<String> roleIds);

    void deleteByPermissionId(String permissionId);

    void deleteByRoleId(String roleId);
}
