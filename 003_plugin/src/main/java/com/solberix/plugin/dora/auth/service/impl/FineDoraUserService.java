/*
 * Manages platform users for the Dora plugin by pairing the Decision platform's user service with
 * Dora principal-role bindings that record each user's licensed user type. Account data goes
 * through the DecisionUserServiceProvider, which is looked up fresh on every call: profile,
 * password, enabled flag and deletion. The licensed type lives only as an enabled binding from a
 * USER principal to a built-in role, and types that are not role-backed are recorded by having no
 * such binding. Listing turns those bindings into an id IN or NOT IN restriction, runs the paged
 * query through an admin's user controller, then resolves each returned user's type again for the
 * response. Creates, type-changing updates and batch reassignments run inside the seat mutation
 * service so seat limits are checked, and each multi-step write undoes its earlier steps itself
 * when a later step throws.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalRoleBindingEntity;
import com.solberix.plugin.dora.auth.enums.DoraLicensedUserType;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.event.DoraUserDeleteEventListener;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalRoleBindingRepo;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalScopeEntryRepo;
import com.solberix.plugin.dora.auth.repository.DoraRoleRepo;
import com.solberix.plugin.dora.auth.service.DoraAuthQueryService;
import com.solberix.plugin.dora.auth.service.DoraUserSeatLimitService;
import com.solberix.plugin.dora.auth.service.DoraUserSeatMutationService;
import com.solberix.plugin.dora.auth.service.DoraUserService;
import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserPageDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserSeatAvailabilityDTO;
import com.fr.decision.authority.data.User;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.webservice.bean.user.UserAvailableFilter;
import com.fr.decision.webservice.bean.user.UserBean;
import com.fr.decision.webservice.bean.user.UserSearchBean;
import com.fr.decision.webservice.bean.user.UserUpdateBean;
import com.fr.decision.webservice.utils.CharLimitType;
import com.fr.decision.webservice.utils.controller.UserController;
import com.fr.log.FineLoggerFactory;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;
import com.fr.security.exception.InvalidParameterException;
import com.fr.stable.StringUtils;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionFactory;
import com.fr.stable.query.restriction.impl.NotInRestriction;
import com.fr.stable.query.restriction.impl.OrRestriction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineDoraUserService implements DoraUserService {

    /**
     * Paging bounds used by normalizePage and normalizeCount: a non-positive page becomes 1, a
     * non-positive count becomes 50, and counts above 100 are capped at 100.
     */
    private static final int DEFAULT_PAGE = 1;
    private static final int DEFAULT_COUNT = 50;
    private static final int MAX_COUNT = 100;

    private final DoraRoleRepo roleRepo;
    private final DoraAuthQueryService authQueryService;
    private final DoraPrincipalRoleBindingRepo principalRoleBindingRepo;
    private final DoraUserSeatLimitService userSeatLimitService;
    private final DoraUserSeatMutationService userSeatMutationService;
    /**
     * Supplies the full built-in role id list, the managed-type subset of it, and the role id to
     * code map used when type bindings are written and resolved.
     */
    private final DoraBuiltInRoleResolver builtInRoleResolver;
    /**
     * Turns users' enabled role bindings into one user type string per user id; every type shown,
     * filtered or compared in this class comes from it.
     */
    private final DoraLicensedUserTypeResolver licensedUserTypeResolver;

    /**
     * Pulls every collaborator from ConversationContext and delegates to the full constructor, so
     * all of them must already be registered there.
     */
    public FineDoraUserService() {
        this(
                ConversationContext.getBean(DoraRoleRepo.class),
                ConversationContext.getBean(DoraAuthQueryService.class),
                ConversationContext.getBean(DoraPrincipalRoleBindingRepo.class),
                ConversationContext.getBean(DoraPrincipalScopeEntryRepo.class),
                ConversationContext.getBean(DoraUserSeatLimitService.class),
                ConversationContext.getBean(DoraUserSeatMutationService.class),
                ConversationContext.getBean(DoraBuiltInRoleResolver.class),
                ConversationContext.getBean(DoraLicensedUserTypeResolver.class)
        );
    }

    /**
     * The scope entry repository is not kept as a field; it is only passed to the delete listener.
     */
    public FineDoraUserService(DoraRoleRepo roleRepo,
                               DoraAuthQueryService authQueryService,
                               DoraPrincipalRoleBindingRepo principalRoleBindingRepo,
                               DoraPrincipalScopeEntryRepo principalScopeEntryRepo,
                               DoraUserSeatLimitService userSeatLimitService,
                               DoraUserSeatMutationService userSeatMutationService,
                               DoraBuiltInRoleResolver builtInRoleResolver,
                               DoraLicensedUserTypeResolver licensedUserTypeResolver) {
        this.roleRepo = roleRepo;
        this.authQueryService = authQueryService;
        this.principalRoleBindingRepo = principalRoleBindingRepo;
        this.userSeatLimitService = userSeatLimitService;
        this.userSeatMutationService = userSeatMutationService;
        this.builtInRoleResolver = builtInRoleResolver;
        this.licensedUserTypeResolver = licensedUserTypeResolver;
        // Each construction registers a new listener, which receives the same binding repository
        // this service writes to.
        new DoraUserDeleteEventListener(principalRoleBindingRepo, principalScopeEntryRepo).register();
    }

    /**
     * Single-type listing: an empty userType lists everyone, and any other value must be a
     * supported type code or requireLicensedUserType throws before any query runs.
     */
    @Override
    public DoraUserPageDTO listUsers(String currentUserName,
                                     String currentUserId,
                                     String keyword,
                                     String userType,
                                     int page,
                                     int count) throws Exception {
        // Page, count and keyword are normalized here, so the page echoed in the result may differ
        // from the one requested, e.g. page 0 comes back as 1.
        UserSearchBean searchBean = buildUserSearchBean(keyword, page, count);
        // The returned map is read by its "items" and "total" keys, which createEmptyUserPage also
        // fills when a query is skipped.
        Map<String, Object> result = queryUsersByType(currentUserId, userType, searchBean);
        List<UserBean> userBeans = extractUserBeans(result.get("items"));
        Map<String, String> userTypeMap = resolveUserTypes(userBeans);
        // Types are resolved again for the returned users, falling back to UNASSIGNED when the
        // resolver has no entry, and rows whose resolved type differs from the requested one are
        // dropped.
        List<DoraUserDTO> items = userBeans.stream()
                .map(user -> toUserDTO(user, userTypeMap.getOrDefault(user.getId(), DoraLicensedUserType.UNASSIGNED.getUserType())))
                .filter(user -> matchUserType(user, userType))
                .collect(Collectors.toList());
        // The total comes from the backend query, not from the filtered items, so a page can hold
        // fewer items than the total implies.
        long total = parseTotal(result.get("total"));
        return DoraUserPageDTO.builder()
                .page(searchBean.getPage())
                .total(total)
                .items(items)
                .build();
    }

    /**
     * Multi-type listing; one or zero usable types fall back to the single-type overload so those
     * cases share its query path.
     */
    @Override
    public DoraUserPageDTO listUsers(String currentUserName,
                                     String currentUserId,
                                     String keyword,
                                     Set<String> userTypes,
                                     int page,
                                     int count) throws Exception {
        // Blank entries are dropped and duplicates collapse in the set; unlike
        // requireLicensedUserType, this does not check that the parsed code equals the input
        // string.
        Set<DoraLicensedUserType> normalizedUserTypes = normalizeUserTypes(userTypes);
        // An empty or null set means no type filter, handled by passing "" to the single-type
        // overload.
        if (normalizedUserTypes.isEmpty()) {
            return listUsers(currentUserName, currentUserId, keyword, "", page, count);
        }
        if (normalizedUserTypes.size() == 1) {
            DoraLicensedUserType onlyUserType = normalizedUserTypes.iterator().next();
            return listUsers(currentUserName, currentUserId, keyword, onlyUserType.getUserType(), page, count);
        }

        // Two or more types need a combined restriction, built in queryUsersByTypes.
        UserSearchBean searchBean = buildUserSearchBean(keyword, page, count);
        Map<String, Object> result = queryUsersByTypes(currentUserId, normalizedUserTypes, searchBean);
        List<UserBean> userBeans = extractUserBeans(result.get("items"));
        Map<String, String> userTypeMap = resolveUserTypes(userBeans);
        // Each row is kept only if its resolved type parses to one of the requested types.
        List<DoraUserDTO> items = userBeans.stream()
                .map(user -> toUserDTO(user, userTypeMap.getOrDefault(user.getId(), DoraLicensedUserType.UNASSIGNED.getUserType())))
                .filter(user -> normalizedUserTypes.contains(DoraLicensedUserType.parser(user.getUserType())))
                .collect(Collectors.toList());
        return DoraUserPageDTO.builder()
                .page(searchBean.getPage())
                .total(parseTotal(result.get("total")))
                .items(items)
                .build();
    }

    /**
     * Seat counts are computed entirely by the seat limit service for the given user name.
     */
    @Override
    public DoraUserSeatAvailabilityDTO getUserSeatAvailability(String currentUserName) throws Exception {
        return userSeatLimitService.getSeatAvailability(currentUserName);
    }

    /**
     * Validation runs before the seat check, so a malformed payload never reaches the seat
     * service.
     */
    @Override
    public DoraUserDTO createUser(DoraUserDTO userDTO) throws Exception {
        validateCreatePayload(userDTO);
        // Seats are checked against the requested user type before the user is created.
        return userSeatMutationService.executeSeatCheckedMutation(userDTO.getUserType(), () -> createUserInternal(userDTO));
    }

    /**
     * The seat check applies only when the resolved current type differs from the requested one;
     * profile-only edits skip it.
     */
    @Override
    public DoraUserDTO updateUser(String currentUserId, String userId, DoraUserDTO userDTO) throws Exception {
        validateUpdatePayload(userId, userDTO);
        // Throws IllegalArgumentException for an unknown id before any seat work happens.
        UserBean before = requireExistingUser(userId);
        // A user with no resolved type counts as UNASSIGNED, so requesting UNASSIGNED for such a
        // user is not a type change.
        String previousUserType = resolveUserTypes(Collections.singletonList(before))
                .getOrDefault(userId, DoraLicensedUserType.UNASSIGNED.getUserType());
        if (!StringUtils.equals(previousUserType, userDTO.getUserType())) {
            return userSeatMutationService.executeSeatCheckedMutation(userDTO.getUserType(), () -> updateUserInternal(currentUserId, userId, userDTO));
        }
        return updateUserInternal(currentUserId, userId, userDTO);
    }

    /**
     * Moves users from sourceUserType to targetUserType; the target must be a supported type code.
     */
    @Override
    public void batchAssignUserType(String sourceUserType, String targetUserType, List<String> userIds) throws Exception {
        DoraLicensedUserType targetLicensedUserType = requireLicensedUserType(targetUserType);

        // Drops empty ids and duplicates while keeping first-seen order, e.g. [a, "", a, b]
        // becomes [a, b].
        List<String> normalizedUserIds = normalizeUserIds(userIds);
        if (normalizedUserIds.isEmpty()) {
            throw new IllegalArgumentException("User ids cannot be empty");
        }
        // Moving to a type that is not role-backed adds no seat holder, so it uses the mutation
        // wrapper without a seat count check.
        if (!targetLicensedUserType.isRoleBacked()) {
            userSeatMutationService.executeSeatMutation(() -> {
                batchAssignUserTypeInternal(sourceUserType, targetUserType, normalizedUserIds);
                return null;
            });
            return;
        }

        // Role-backed targets are checked for as many seats as there are distinct ids, e.g. 2 for
        // [a, b].
        userSeatMutationService.executeSeatCheckedMutation(targetUserType, normalizedUserIds.size(), () -> {
            batchAssignUserTypeInternal(sourceUserType, targetUserType, normalizedUserIds);
            return null;
        });
    }

    /**
     * Only the id and new password are sent; other profile fields are left empty on the reset
     * bean.
     */
    @Override
    public void resetPassword(String userId, String password) throws Exception {
        validateUserId(userId);
        if (StringUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Password cannot be empty");
        }
        DecisionUserServiceProvider<?, ?, ?> userServiceProvider = getDecisionUserServiceProvider();
        // Confirms that the user exists so an unknown id fails with IllegalArgumentException
        // instead of reaching the platform reset.
        requireExistingUser(userId);
        UserBean resetPasswordBean = new UserBean();
        resetPasswordBean.setId(userId);
        resetPasswordBean.setPassword(password);
        userServiceProvider.resetPassword(resetPasswordBean);
    }

    /**
     * Deletion goes straight to the platform; this method removes no Dora bindings itself.
     */
    @Override
    public void deleteUser(String currentUserId, String userId) throws Exception {
        validateUserId(userId);
        // Refuses self-deletion by comparing the target id with the caller's id.
        if (StringUtils.equals(userId, currentUserId)) {
            throw new InvalidParameterException("User can't delete himself!");
        }
        DecisionUserServiceProvider<?, ?, ?> userServiceProvider = getDecisionUserServiceProvider();
        UserUpdateBean updateBean = new UserUpdateBean();
        updateBean.setRemoveUserIds(new String[]{userId});
        userServiceProvider.deleteUsers(updateBean);
    }

    /**
     * Returns value when the platform's character-limit check passes and dValue otherwise; any
     * Throwable from the check is swallowed.
     */
    @Override
    public String checkLimitedValue(String value, String dValue, CharLimitType type) {
        DecisionUserServiceProvider<?, ?, ?> userServiceProvider = getDecisionUserServiceProvider();
        try {
            userServiceProvider.checkByLimitType(value, type);
            return value;
        } catch (Throwable throwable) {
            return dValue;
        }
    }

    /**
     * Returns a minimal DTO with userType set to "" and no email or mobile; null means either no
     * such user or a failed lookup, which is logged.
     */
    @Override
    public DoraUserDTO getUserByUserName(String username) {
        try {
            DecisionUserServiceProvider<?, ?, ?> userServiceProvider = getDecisionUserServiceProvider();
            User user = userServiceProvider.getUserByUserName(username);
            if (user == null) {
                return null;
            }
            // A null real name becomes "", so callers get a non-null string.
            return DoraUserDTO.builder()
                    .id(user.getId())
                    .username(user.getUserName())
                    .realName(Optional.ofNullable(user.getRealName()).orElse(""))
                    .userType("")
                    .enabled(user.isEnable())
                    .build();
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().error(e, "get user by username={} but failed ", username);
            return null;
        }
    }

    /**
     * Looked up from the DecisionServiceManager on every call, not cached in a field.
     */
    public DecisionUserServiceProvider<?, ?, ?> getDecisionUserServiceProvider() {
        return DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class);
    }

    /**
     * Runs inside the seat-checked mutation; creates the platform user first, then writes the type
     * binding and enabled state, deleting the user if either later step throws.
     */
    private DoraUserDTO createUserInternal(DoraUserDTO userDTO) throws Exception {
        UserBean userBean = toCreateUserBean(userDTO);
        DecisionUserServiceProvider<?, ?, ?> userServiceProvider = getDecisionUserServiceProvider();
        // The create bean already carries the enabled flag and password from the DTO.
        userServiceProvider.addUser(userBean);

        // The new id is found by looking the user up again by username.
        User createdUser = userServiceProvider.getUserByUserName(userDTO.getUsername());
        if (createdUser == null) {
            throw new IllegalStateException("Created user cannot be found");
        }
        String userId = createdUser.getId();
        // Past this point the platform user exists, so any failure must delete it to avoid leaving
        // a user without the requested type.
        try {
            replaceLicensedUserTypeBinding(userId, userDTO.getUserType());
            // Passes true as the previous state, so a request for a disabled user leads to an
            // explicit forbidUser(id, false) call.
            updateEnabledStatusIfNecessary(userId, true, userDTO.isEnabled());
        } catch (Exception exception) {
            rollbackCreatedUser(userId);
            throw exception;
        }
        userBean.setId(userId);
        // Re-reads the stored user so the response reflects platform state, labeled with the
        // requested type.
        return toUserDTO(userServiceProvider.getUser(userId), userDTO.getUserType());
    }

    /**
     * Runs with or without the seat wrapper; it reads the user again so the rollback snapshot
     * matches the state just before this change.
     */
    private DoraUserDTO updateUserInternal(String currentUserId, String userId, DoraUserDTO userDTO) throws Exception {
        DecisionUserServiceProvider<?, ?, ?> userServiceProvider = getDecisionUserServiceProvider();
        UserBean before = requireExistingUser(userId);
        String previousUserType = resolveUserTypes(Collections.singletonList(before)).getOrDefault(userId, "");
        boolean previousEnabled = before.isEnable();

        UserBean updateBean = toUpdateUserBean(userId, userDTO);
        // Only blocks a self-change from enabled to disabled; a user already disabled editing
        // themselves is not blocked.
        if (StringUtils.equals(userId, currentUserId) && previousEnabled && !userDTO.isEnabled()) {
            throw new InvalidParameterException("User can't disable himself!");
        }

        // Order is type binding, then enabled flag, then profile; if any step throws, the profile,
        // type and enabled state saved beforehand are restored.
        try {
            replaceLicensedUserTypeBinding(userId, userDTO.getUserType());
            updateEnabledStatusIfNecessary(userId, previousEnabled, userDTO.isEnabled());
            userServiceProvider.editUserInfo(updateBean);
        } catch (Exception exception) {
            rollbackUpdatedUser(currentUserId, before, previousUserType, previousEnabled);
            throw exception;
        }
        return toUserDTO(userServiceProvider.getUser(userId), userDTO.getUserType());
    }

    /**
     * Null in gives null out; null email and mobile become "", while the real name is passed
     * through as is.
     */
    private DoraUserDTO toUserDTO(UserBean userBean, String userType) {
        if (userBean == null) {
            return null;
        }
        return DoraUserDTO.builder()
                .id(userBean.getId())
                .username(userBean.getUsername())
                .realName(userBean.getRealName())
                .email(Optional.ofNullable(userBean.getEmail()).orElse(""))
                .mobile(Optional.ofNullable(userBean.getMobile()).orElse(""))
                .userType(userType)
                .enabled(userBean.isEnable())
                .build();
    }

    /**
     * Carries the password and enabled flag, which toUpdateUserBean omits.
     */
    private UserBean toCreateUserBean(DoraUserDTO userDTO) {
        UserBean userBean = new UserBean();
        userBean.setUsername(userDTO.getUsername());
        userBean.setRealName(userDTO.getRealName());
        userBean.setPassword(userDTO.getPassword());
        userBean.setEmail(userDTO.getEmail());
        userBean.setMobile(userDTO.getMobile());
        userBean.setEnable(userDTO.isEnabled());
        return userBean;
    }

    /**
     * No password or enabled flag: passwords change only through resetPassword and enabled state
     * only through forbidUser.
     */
    private UserBean toUpdateUserBean(String userId, DoraUserDTO userDTO) {
        UserBean userBean = new UserBean();
        userBean.setId(userId);
        userBean.setUsername(userDTO.getUsername());
        userBean.setRealName(userDTO.getRealName());
        userBean.setEmail(userDTO.getEmail());
        userBean.setMobile(userDTO.getMobile());
        return userBean;
    }

    /**
     * All checks finish before any write: every id must exist and currently resolve to
     * sourceUserType, otherwise nothing is changed.
     */
    private void batchAssignUserTypeInternal(String sourceUserType, String targetUserType, List<String> userIds) throws Exception {
        List<UserBean> existingUsers = new ArrayList<>();
        // Throws on the first unknown id, before any binding is touched.
        for (String userId : userIds) {
            existingUsers.add(requireExistingUser(userId));
        }

        // Resolves types in one batch for all users instead of once per user.
        Map<String, String> currentUserTypeByUserId = resolveUserTypes(existingUsers);
        for (String userId : userIds) {
            String currentUserType = currentUserTypeByUserId.getOrDefault(userId, DoraLicensedUserType.UNASSIGNED.getUserType());
            // A user with no resolved type counts as UNASSIGNED, so sourceUserType must equal that
            // code to move such users.
            if (!StringUtils.equals(currentUserType, sourceUserType)) {
                throw new IllegalArgumentException("User type mismatch: " + userId);
            }
        }

        // Tracks the users already switched so that only they are reverted, e.g. a failure on c in
        // [a, b, c] reverts a and b.
        List<String> processedUserIds = new ArrayList<>();
        try {
            for (String userId : userIds) {
                replaceManagedUserTypeBinding(userId, targetUserType);
                processedUserIds.add(userId);
            }
        } catch (Exception exception) {
            rollbackAssignedUserTypes(currentUserTypeByUserId, processedUserIds);
            throw exception;
        }
    }

    /**
     * Shared existence check; throws IllegalArgumentException rather than returning null.
     */
    private UserBean requireExistingUser(String userId) throws Exception {
        DecisionUserServiceProvider<?, ?, ?> userServiceProvider = getDecisionUserServiceProvider();
        UserBean userBean = userServiceProvider.getUser(userId);
        if (userBean == null) {
            throw new IllegalArgumentException("User not found: " + userId);
        }
        return userBean;
    }

    /**
     * Undo for createUserInternal: deletes the just-created user by id through the same bulk
     * delete used by deleteUser.
     */
    private void rollbackCreatedUser(String userId) throws Exception {
        DecisionUserServiceProvider<?, ?, ?> userServiceProvider = getDecisionUserServiceProvider();
        UserUpdateBean updateBean = new UserUpdateBean();
        updateBean.setRemoveUserIds(new String[]{userId});
        userServiceProvider.deleteUsers(updateBean);
    }

    /**
     * Restores profile fields from the snapshot, then the type binding, then the enabled flag; the
     * password is not part of the snapshot.
     */
    private void rollbackUpdatedUser(String currentUserId, UserBean previousUser, String previousUserType, boolean previousEnabled) throws Exception {
        DecisionUserServiceProvider<?, ?, ?> userServiceProvider = getDecisionUserServiceProvider();
        UserBean rollbackBean = new UserBean();
        rollbackBean.setId(previousUser.getId());
        rollbackBean.setUsername(previousUser.getUsername());
        rollbackBean.setRealName(previousUser.getRealName());
        rollbackBean.setEmail(previousUser.getEmail());
        rollbackBean.setMobile(previousUser.getMobile());
        userServiceProvider.editUserInfo(rollbackBean);
        replaceLicensedUserTypeBinding(previousUser.getId(), previousUserType);
        // The second argument is the enabled state to set, matching how
        // updateEnabledStatusIfNecessary calls forbidUser.
        userServiceProvider.forbidUser(previousUser.getId(), previousEnabled);
    }

    /**
     * Reverts each processed user to the type read before the batch, defaulting to UNASSIGNED; it
     * stops at the first exception.
     */
    private void rollbackAssignedUserTypes(Map<String, String> previousUserTypeByUserId, List<String> processedUserIds) {
        for (String processedUserId : processedUserIds) {
            replaceManagedUserTypeBinding(
                    processedUserId,
                    previousUserTypeByUserId.getOrDefault(processedUserId, DoraLicensedUserType.UNASSIGNED.getUserType())
            );
        }
    }

    /**
     * Delete-then-insert: removes the user's bindings to every built-in role, then saves one
     * binding for the new type if it is role-backed, so a user never ends with two built-in type
     * bindings from this path.
     */
    private void replaceLicensedUserTypeBinding(String userId, String userType) {
        DoraLicensedUserType licensedUserType = requireLicensedUserType(userType);
        List<String> builtInRoleIds = builtInRoleResolver.resolveBuiltInRoleIds();
        principalRoleBindingRepo.deleteByPrincipalAndRoleIds(DoraPrincipalType.USER, userId, builtInRoleIds);
        saveLicensedUserTypeBinding(userId, licensedUserType);
    }

    /**
     * Same delete-then-insert as the licensed variant, but it clears only the role ids from
     * resolveManagedUserTypeRoleIds and rejects SUPER_ADMIN as a target.
     */
    private void replaceManagedUserTypeBinding(String userId, String userType) {
        DoraLicensedUserType licensedUserType = requireLicensedUserType(userType);
        if (licensedUserType == DoraLicensedUserType.SUPER_ADMIN) {
            throw new IllegalArgumentException("Managed user type does not support super_admin");
        }
        List<String> managedRoleIds = builtInRoleResolver.resolveManagedUserTypeRoleIds();
        principalRoleBindingRepo.deleteByPrincipalAndRoleIds(DoraPrincipalType.USER, userId, managedRoleIds);
        saveLicensedUserTypeBinding(userId, licensedUserType);
    }

    /**
     * Null or empty input returns an immutable empty list, which batchAssignUserType rejects.
     */
    private List<String> normalizeUserIds(List<String> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return Collections.emptyList();
        }
        return userIds.stream()
                .filter(StringUtils::isNotEmpty)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Ids of users holding an enabled binding to any built-in role; listing treats users outside
     * this list as unassigned.
     */
    private List<String> resolveUsersWithBuiltInRoles() {
        List<String> builtInRoleIds = builtInRoleResolver.resolveBuiltInRoleIds();
        // Skips the repository call when there are no built-in role ids to match.
        if (builtInRoleIds.isEmpty()) {
            return Collections.emptyList();
        }
        return principalRoleBindingRepo.listEnabledPrincipalIdsByPrincipalTypeAndRoleIds(DoraPrincipalType.USER, builtInRoleIds);
    }

    /**
     * Asks for totals and admins and uses UserAvailableFilter.ALL, so the platform query applies
     * no availability filter.
     */
    private UserSearchBean buildUserSearchBean(String keyword, int page, int count) {
        UserSearchBean searchBean = new UserSearchBean();
        searchBean.setPage(normalizePage(page));
        searchBean.setCount(normalizeCount(count));
        searchBean.setKeyword(normalizeKeyword(keyword));
        searchBean.setNeedTotal(true);
        searchBean.setNeedAdmins(true);
        searchBean.setUserAvailableFilter(UserAvailableFilter.ALL);
        return searchBean;
    }

    /**
     * Picks one of three queries: all users for an empty type, users with no built-in role for a
     * type that is not role-backed, or users whose resolved type matches for a role-backed type.
     */
    private Map<String, Object> queryUsersByType(String currentUserId, String userType, UserSearchBean searchBean) throws Exception {
        if (StringUtils.isEmpty(userType)) {
            return queryAllUsers(currentUserId, searchBean);
        }

        DoraLicensedUserType licensedUserType = requireLicensedUserType(userType);
        if (!licensedUserType.isRoleBacked()) {
            return queryUnassignedUsers(currentUserId, searchBean);
        }
        return queryBuiltInRoleUsers(currentUserId, searchBean, licensedUserType);
    }

    /**
     * Unrestricted page query, run through an admin's controller instead of one for currentUserId.
     */
    private Map<String, Object> queryAllUsers(String currentUserId, UserSearchBean searchBean) throws Exception {
        UserController userController = getSuperAdminUserControllerForDora();
        return getDecisionUserServiceProvider().getAllUsers(currentUserId, userController, searchBean, false);
    }

    /**
     * Unassigned means no enabled built-in role binding, queried as id NOT IN the assigned ids.
     */
    private Map<String, Object> queryUnassignedUsers(String currentUserId, UserSearchBean searchBean) throws Exception {
        List<String> assignedUserIds = resolveUsersWithBuiltInRoles();
        // With nobody assigned, every user is unassigned, so the plain query is used to avoid an
        // empty NOT IN list.
        if (assignedUserIds.isEmpty()) {
            return queryAllUsers(currentUserId, searchBean);
        }
        return queryUsersByIds(currentUserId, searchBean, assignedUserIds, false);
    }

    /**
     * Role-backed type query; returns an empty page without calling the platform when no user
     * matches.
     */
    private Map<String, Object> queryBuiltInRoleUsers(String currentUserId,
                                                      UserSearchBean searchBean,
                                                      DoraLicensedUserType licensedUserType) throws Exception {
        List<String> userIds = resolveUserIdsByEffectiveUserType(licensedUserType);
        if (userIds.isEmpty()) {
            return createEmptyUserPage(searchBean.getPage());
        }
        return queryUsersByIds(currentUserId, searchBean, userIds, true);
    }

    /**
     * Combines several types into one platform query so paging and the total stay correct over the
     * union.
     */
    private Map<String, Object> queryUsersByTypes(String currentUserId,
                                                  Set<DoraLicensedUserType> userTypes,
                                                  UserSearchBean searchBean) throws Exception {
        boolean includesUnassigned = userTypes.contains(DoraLicensedUserType.UNASSIGNED);
        Set<DoraLicensedUserType> roleBackedTypes = userTypes.stream()
                .filter(DoraLicensedUserType::isRoleBacked)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Only unassigned requested: same as the single unassigned query.
        if (includesUnassigned && roleBackedTypes.isEmpty()) {
            return queryUnassignedUsers(currentUserId, searchBean);
        }
        // No unassigned requested: id IN the union of users matching any requested role-backed
        // type.
        if (!includesUnassigned) {
            List<String> includedUserIds = resolveUserIdsByEffectiveUserTypes(roleBackedTypes);
            if (includedUserIds.isEmpty()) {
                return createEmptyUserPage(searchBean.getPage());
            }
            return queryUsersByIds(currentUserId, searchBean, includedUserIds, true);
        }

        List<String> includedUserIds = resolveUserIdsByEffectiveUserTypes(roleBackedTypes);
        List<String> assignedUserIds = resolveUsersWithBuiltInRoles();
        // Unassigned requested and nobody holds a built-in role, so every user qualifies as
        // unassigned and the query is unrestricted.
        if (assignedUserIds.isEmpty()) {
            return queryAllUsers(currentUserId, searchBean);
        }
        // No user matches the role-backed types, so only the unassigned half, NOT IN assigned,
        // remains.
        if (includedUserIds.isEmpty()) {
            return queryUsersByIds(currentUserId, searchBean, assignedUserIds, false);
        }

        // Both halves: id IN included OR id NOT IN assigned, e.g. included [u1] and assigned [u1,
        // u2] yields u1 plus every user with no built-in role, while u2 is excluded.
        UserController userController = getSuperAdminUserControllerForDora();
        return getDecisionUserServiceProvider().getAllUsers(
                currentUserId,
                userController,
                searchBean,
                false,
                new OrRestriction(Arrays.<Restriction>asList(
                        RestrictionFactory.in("id", new LinkedHashSet<>(includedUserIds)),
                        new NotInRestriction("id", new LinkedHashSet<>(assignedUserIds))
                ))
        );
    }

    /**
     * includeIds picks between an IN and a NOT IN restriction on the user id; an empty list
     * returns an empty page instead of an empty restriction.
     */
    private Map<String, Object> queryUsersByIds(String currentUserId,
                                                UserSearchBean searchBean,
                                                List<String> userIds,
                                                boolean includeIds) throws Exception {
        if (userIds.isEmpty()) {
            return createEmptyUserPage(searchBean.getPage());
        }
        UserController userController = getSuperAdminUserControllerForDora();
        return getDecisionUserServiceProvider().getAllUsers(
                currentUserId,
                userController,
                searchBean,
                false,
                includeIds
                        ? RestrictionFactory.in("id", new LinkedHashSet<>(userIds))
                        : new NotInRestriction("id", new LinkedHashSet<>(userIds))
        );
    }

    /**
     * Builds a user controller for one admin id from the platform's admin set, so listing runs
     * with admin scope.
     */
    private UserController getSuperAdminUserControllerForDora() {
        try {
            Set<String> adminIds = getDecisionUserServiceProvider().getAdminIdSet();
            // findAny picks one admin with no defined order; an empty admin set throws here.
            String delegateAdminUid = adminIds.stream().findAny().orElseThrow(() -> new IllegalStateException("admin not found in current env"));
            return PlatformScaffoldConfiguration.getControllerFactoryProvider().getUserController(delegateAdminUid);
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().warn("dora user query delegate to admin failed", e);
            // Any failure, including a missing admin, is logged and rethrown as
            // IllegalStateException with the same message.
            throw new IllegalStateException("admin not found in current env");
        }
    }

    /**
     * Uses the same keys as a platform result; total is a long 0 so parseTotal reads it as a
     * Number.
     */
    private Map<String, Object> createEmptyUserPage(int page) {
        Map<String, Object> result = new HashMap<>();
        result.put("page", page);
        result.put("total", 0L);
        result.put("items", Collections.emptyList());
        return result;
    }

    /**
     * Ids of users whose resolved type equals this type; a user holding the role but resolving to
     * another type is left out.
     */
    private List<String> resolveUserIdsByEffectiveUserType(DoraLicensedUserType licensedUserType) {
        if (!licensedUserType.isRoleBacked()) {
            return Collections.emptyList();
        }
        // Looks up the role by its built-in role code and collects enabled USER bindings to it; a
        // missing role yields no candidates.
        List<String> candidateUserIds = roleRepo.findByCode(licensedUserType.getBuiltInRole().getRoleCode())
                .map(BaseEntity::getId)
                .map(roleId -> principalRoleBindingRepo.listEnabledPrincipalIdsByPrincipalTypeAndRoleIds(DoraPrincipalType.USER, Collections.singletonList(roleId)))
                .orElse(Collections.emptyList());
        if (candidateUserIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Loads all enabled bindings for the candidates so the resolver sees every role each user
        // holds, not only this one.
        return resolveEffectiveUserTypesByUserId(candidateUserIds, authQueryService.listEnabledRoleBindingsForUsers(candidateUserIds)).entrySet().stream()
                .filter(entry -> StringUtils.equals(entry.getValue(), licensedUserType.getUserType()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Union over the given types, deduplicated in the set's iteration order.
     */
    private List<String> resolveUserIdsByEffectiveUserTypes(Set<DoraLicensedUserType> licensedUserTypes) {
        if (licensedUserTypes == null || licensedUserTypes.isEmpty()) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> userIds = new LinkedHashSet<>();
        for (DoraLicensedUserType licensedUserType : licensedUserTypes) {
            userIds.addAll(resolveUserIdsByEffectiveUserType(licensedUserType));
        }
        return new ArrayList<>(userIds);
    }

    /**
     * Maps user id to resolved type for the given beans; ids missing from the map are defaulted by
     * callers.
     */
    private Map<String, String> resolveUserTypes(List<UserBean> userBeans) {
        if (userBeans.isEmpty()) {
            return Collections.emptyMap();
        }
        List<String> userIds = userBeans.stream()
                .map(UserBean::getId)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        // Beans without ids are ignored; if none have ids the bindings query is skipped.
        if (userIds.isEmpty()) {
            return Collections.emptyMap();
        }
        return resolveEffectiveUserTypesByUserId(userIds, authQueryService.listEnabledRoleBindingsForUsers(userIds));
    }

    /**
     * Passes the built-in role id to code map, fetched again on every call, to the resolver along
     * with the bindings.
     */
    private Map<String, String> resolveEffectiveUserTypesByUserId(List<String> userIds,
                                                                  List<DoraPrincipalRoleBindingEntity> bindings) {
        return licensedUserTypeResolver.resolveEffectiveUserTypesByUserId(
                userIds,
                bindings,
                builtInRoleResolver.resolveLicensedRoleIdCodeMap()
        );
    }

    /**
     * Writes one enabled USER binding to the type's built-in role.
     */
    private void saveLicensedUserTypeBinding(String userId, DoraLicensedUserType licensedUserType) {
        // Types that are not role-backed are stored as the absence of a binding, so nothing is
        // saved.
        if (!licensedUserType.isRoleBacked()) {
            return;
        }
        // Throws IllegalArgumentException if the built-in role row is missing; any bindings
        // deleted just before stay deleted unless the caller rolls back.
        String roleId = roleRepo.findByCode(licensedUserType.getBuiltInRole().getRoleCode())
                .map(BaseEntity::getId)
                .orElseThrow(() -> new IllegalArgumentException("Builtin role not found: " + licensedUserType.getBuiltInRole().getRoleCode()));
        DoraPrincipalRoleBindingEntity entity = new DoraPrincipalRoleBindingEntity();
        // Each binding gets a fresh random UUID as its id.
        entity.setId(UUID.randomUUID().toString());
        entity.setPrincipalType(DoraPrincipalType.USER);
        entity.setPrincipalId(userId);
        entity.setRoleId(roleId);
        entity.setEnabled(true);
        principalRoleBindingRepo.save(entity);
    }

    /**
     * Calls the platform only when the enabled state actually changes.
     */
    private void updateEnabledStatusIfNecessary(String userId, boolean previousEnabled, boolean targetEnabled) throws Exception {
        if (previousEnabled == targetEnabled) {
            return;
        }
        DecisionUserServiceProvider<?, ?, ?> userServiceProvider = getDecisionUserServiceProvider();
        // targetEnabled is the state to set, so false disables the user.
        userServiceProvider.forbidUser(userId, targetEnabled);
    }

    /**
     * Defensive read of the untyped "items" value: anything that is not a List gives an empty list
     * and non-UserBean entries are skipped.
     */
    private List<UserBean> extractUserBeans(Object value) {
        if (!(value instanceof List)) {
            return Collections.emptyList();
        }
        List<UserBean> result = new ArrayList<>();
        for (Object item : (List<?>) value) {
            if (item instanceof UserBean) {
                result.add((UserBean) item);
            }
        }
        return result;
    }

    /**
     * Any Number is widened to long; a missing or non-numeric total reads as 0.
     */
    private long parseTotal(Object total) {
        return total instanceof Number ? ((Number) total).longValue() : 0L;
    }

    /**
     * An empty requested type matches every row; otherwise the codes must be equal.
     */
    private boolean matchUserType(DoraUserDTO user, String userType) {
        return StringUtils.isEmpty(userType) || StringUtils.equals(user.getUserType(), userType);
    }

    /**
     * Null becomes "" and surrounding whitespace is trimmed before searching.
     */
    private String normalizeKeyword(String keyword) {
        return keyword == null ? "" : keyword.trim();
    }

    /**
     * Parses non-empty codes into types, keeping first-seen order and removing duplicates.
     */
    private Set<DoraLicensedUserType> normalizeUserTypes(Set<String> userTypes) {
        if (userTypes == null || userTypes.isEmpty()) {
            return Collections.emptySet();
        }
        return userTypes.stream()
                .filter(StringUtils::isNotEmpty)
                .map(DoraLicensedUserType::parser)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Non-positive pages become 1.
     */
    private int normalizePage(int page) {
        return page > 0 ? page : DEFAULT_PAGE;
    }

    /**
     * e.g. 0 becomes 50, 250 becomes 100, and 30 stays 30.
     */
    private int normalizeCount(int count) {
        if (count <= 0) {
            return DEFAULT_COUNT;
        }
        return Math.min(count, MAX_COUNT);
    }

    private void validateCreatePayload(DoraUserDTO userDTO) {
        validateUserPayload(userDTO, true);
    }

    private void validateUpdatePayload(String userId, DoraUserDTO userDTO) {
        validateUserId(userId);
        validateUserPayload(userDTO, false);
    }

    /**
     * Username, real name and user type are required for both create and update; a password only
     * for create.
     */
    private void validateUserPayload(DoraUserDTO userDTO, boolean create) {
        if (userDTO == null) {
            throw new IllegalArgumentException("User payload cannot be null");
        }
        if (StringUtils.isEmpty(userDTO.getUsername())
                || StringUtils.isEmpty(userDTO.getRealName())
                || StringUtils.isEmpty(userDTO.getUserType())) {
            throw new IllegalArgumentException("Username, real name and user type are required");
        }
        if (create && StringUtils.isEmpty(userDTO.getPassword())) {
            throw new IllegalArgumentException("Password is required when creating user");
        }
        // Rejects unsupported type codes before any platform or binding work starts.
        requireLicensedUserType(userDTO.getUserType());
    }

    private void validateUserId(String userId) {
        if (StringUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("User id cannot be empty");
        }
    }

    /**
     * Round-trip check: the input is accepted only if parsing it yields a type whose own code
     * equals the input string, so any string that parser maps to a type with a different code is
     * rejected.
     */
    private DoraLicensedUserType requireLicensedUserType(String userType) {
        DoraLicensedUserType licensedUserType = DoraLicensedUserType.parser(userType);
        if (!StringUtils.equals(licensedUserType.getUserType(), userType)) {
            throw new IllegalArgumentException("Unsupported user type: " + userType);
        }
        return licensedUserType;
    }

}
