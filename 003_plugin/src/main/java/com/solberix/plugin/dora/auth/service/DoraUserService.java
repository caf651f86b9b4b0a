package com.solberix.plugin.dora.auth.service;

import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserPageDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserSeatAvailabilityDTO;
import com.fr.decision.webservice.utils.CharLimitType;

import java.util.List;
import java.util.Set;

/**
 * The two listUsers overloads differ only in the fourth parameter, a status String or a Set of
 * user ids. A literal null there is ambiguous and will not compile without a cast.
 */
public interface DoraUserService {

    /**
     * 分页查询用户列表。
     */
    DoraUserPageDTO listUsers(String username, String userType, String tenantId, String status,
                              int pageNum, int pageSize) throws Exception;

    /**
     * 按 ID 列表分页查询用户。
     */
    DoraUserPageDTO listUsers(String username, String userType, String tenantId, Set<String> userIds,
            int pageNum, int pageSize) throws Exception;

    /**
     * 查询指定用户类型的剩余席位额度。
     */
    DoraUserSeatAvailabilityDTO getUserSeatAvailability(String userType) throws Exception;

    /**
     * 创建用户。
     */
    DoraUserDTO createUser(DoraUserDTO userDTO) throws Exception;

    /**
     * 更新用户。
     */
    DoraUserDTO updateUser(String userId, String updateBy, DoraUserDTO userDTO) throws Exception;

    /**
     * 批量修改用户身份类型。
     */
    void batchAssignUserType(String updateBy, String newUserType, List<String> userIds) throws Exception;

    /**
     * 重置用户密码。
     */
    void resetPassword(String userId, String operator) throws Exception;

    /**
     * 删除用户。
     */
    void deleteUser(String userId, String operator) throws Exception;

    /**
     * 校验长度。
     */
    String checkLimitedValue(String value, String fieldName, CharLimitType type);

    /**
     * Unlike the other lookups here, this declares no checked exception, so callers need no try
     * block.
     */
    DoraUserDTO getUserByUserName(String userName);
}
