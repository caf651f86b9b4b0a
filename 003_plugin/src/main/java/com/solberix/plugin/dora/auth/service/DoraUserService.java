package com.solberix.plugin.dora.auth.service;

import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserPageDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserSeatAvailabilityDTO;
import com.fr.decision.webservice.utils.CharLimitType;

import java.util.List;
import java.util.Set;

/**
 * The two listUsers overloads differ only in the fourth parameter, a user type String or a Set of
 * user types. A literal null there is ambiguous and will not compile without a cast.
 */
public interface DoraUserService {

    /**
     * 分页查询用户列表。
     */
    DoraUserPageDTO listUsers(String currentUserName, String currentUserId, String keyword, String userType,
                              int page, int count) throws Exception;

    /**
     * 按用户类型集合分页查询用户。
     */
    DoraUserPageDTO listUsers(String currentUserName, String currentUserId, String keyword, Set<String> userTypes,
            int page, int count) throws Exception;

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
    DoraUserDTO updateUser(String currentUserId, String userId, DoraUserDTO userDTO) throws Exception;

    /**
     * 批量修改用户身份类型。
     */
    void batchAssignUserType(String sourceUserType, String targetUserType, List<String> userIds) throws Exception;

    /**
     * 重置用户密码。
     */
    void resetPassword(String userId, String password) throws Exception;

    /**
     * 删除用户。
     */
    void deleteUser(String currentUserId, String userId) throws Exception;

    /**
     * 校验长度。
     */
    String checkLimitedValue(String value, String dValue, CharLimitType type);

    /**
     * Unlike the other lookups here, this declares no checked exception, so callers need no try
     * block.
     */
    DoraUserDTO getUserByUserName(String userName);
}
