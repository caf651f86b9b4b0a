/*
 * Enforces and reports license seat limits for Dora user types. Each user's effective licensed
 * type comes from enabled USER bindings to built-in roles, resolved through
 * DoraLicensedUserTypeResolver. Role-backed types are counted from that map. A type that is not
 * role-backed is counted as total platform users minus the users holding an effective type.
 * checkSeatLimit compares current usage plus requested seats with the license limit and throws if
 * the sum would exceed it. getSeatAvailability builds one item per licensed type with limit, used
 * and available counts. Subclasses can replace the license and platform-user lookups through the
 * protected methods.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.enums.DoraLicensedUserType;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.exception.DoraUserSeatLimitException;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalRoleBindingRepo;
import com.solberix.plugin.dora.auth.service.DoraUserSeatLimitService;
import com.solberix.plugin.dora.auth.service.dto.DoraUserSeatAvailabilityDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserSeatItemDTO;
import com.solberix.plugin.dora.lic.context.DoraLicenseContext;
import com.fr.decision.authority.base.constant.type.operation.OperationType;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.webservice.bean.user.UserAvailableFilter;
import com.fr.decision.webservice.bean.user.UserSearchBean;
import com.fr.stable.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class FineDoraUserSeatLimitService implements DoraUserSeatLimitService {

    /**
     * Page 1 with size 1 keeps the user query to a single row, since only the total it reports is
     * used.
     */
    private static final int TOTAL_USER_COUNT_PAGE = 1;
    private static final int TOTAL_USER_COUNT_SIZE = 1;

    private final DoraPrincipalRoleBindingRepo principalRoleBindingRepo;
    private final DoraBuiltInRoleResolver builtInRoleResolver;
    private final DoraLicensedUserTypeResolver licensedUserTypeResolver;

    public FineDoraUserSeatLimitService() {
        this(
                ConversationContext.getBean(DoraPrincipalRoleBindingRepo.class),
                ConversationContext.getBean(DoraBuiltInRoleResolver.class),
                ConversationContext.getBean(DoraLicensedUserTypeResolver.class)
        );
    }

    public FineDoraUserSeatLimitService(
            DoraPrincipalRoleBindingRepo principalRoleBindingRepo,
            DoraBuiltInRoleResolver builtInRoleResolver,
            DoraLicensedUserTypeResolver licensedUserTypeResolver) {
        this.principalRoleBindingRepo = principalRoleBindingRepo;
        this.builtInRoleResolver = builtInRoleResolver;
        this.licensedUserTypeResolver = licensedUserTypeResolver;
    }

    @Override
    public void checkSeatLimit(String userType, int requiredSeatCount) {
        DoraLicensedUserType licensedUserType = DoraLicensedUserType.parser(userType);
        // Types that are not role-backed are never limited by this check.
        if (!licensedUserType.isRoleBacked()) {
            return;
        }
        // Negative requests are treated as zero, so they cannot lower the counted usage below the
        // current count.
        int normalizedRequiredSeatCount = Math.max(requiredSeatCount, 0);
        int seatLimit = resolveSeatLimit(licensedUserType);
        if (seatLimit <= 0) {
            // 席位上限不大于 0 表示该席位类型不限量
            return;
        }
        // For role-backed types only the effective-type map is counted, so the total and assigned
        // counts are passed as 0 and go unused. Example: limit 5 with 4 current and 2 required
        // gives 6, which exceeds 5 and throws; 1 required gives 5, which passes.
        int currentUserCount = countUsersByLicensedType(licensedUserType, resolveEffectiveUserTypeByUserId(), 0, 0);
        if (currentUserCount + normalizedRequiredSeatCount > seatLimit) {
            // The message reports the current count, not current plus required.
            throw new DoraUserSeatLimitException(String.format(
                    "Dora user seat limit exceeded, userType=%s, limit=%d, current=%d",
                    licensedUserType.getUserType(),
                    seatLimit,
                    currentUserCount
            ));
        }
    }

    @Override
    public DoraUserSeatAvailabilityDTO getSeatAvailability(String currentUserName) {
        // The map is resolved once and shared by every item, so all items are counted from the
        // same set of bindings.
        Map<String, String> effectiveUserTypeByUserId = resolveEffectiveUserTypeByUserId();
        int totalUserCount = countTotalUsers(currentUserName);
        // Each map key is a user with an effective type, so the size is the number of such users.
        int assignedUserCount = effectiveUserTypeByUserId.size();
        List<DoraUserSeatItemDTO> items = Arrays.stream(DoraLicensedUserType.values())
                .map(licensedUserType -> toSeatItem(
                        licensedUserType,
                        effectiveUserTypeByUserId,
                        totalUserCount,
                        assignedUserCount
                ))
                .collect(Collectors.toList());
        return DoraUserSeatAvailabilityDTO.builder()
                .items(items)
                .build();
    }

    protected int resolveSeatLimit(DoraLicensedUserType licensedUserType) {
        return DoraLicenseContext.getLimit(licensedUserType.getSeatLicenseKey());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected DecisionUserServiceProvider<?, ?, ?> getDecisionUserServiceProvider() {
        return (DecisionUserServiceProvider) DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class);
    }

    private DoraUserSeatItemDTO toSeatItem(
            DoraLicensedUserType licensedUserType,
            Map<String, String> effectiveUserTypeByUserId,
            int totalUserCount,
            int assignedUserCount) {
        int seatLimit = resolveSeatLimit(licensedUserType);
        int usedSeatCount = countUsersByLicensedType(licensedUserType, effectiveUserTypeByUserId, totalUserCount, assignedUserCount);
        boolean unlimited = seatLimit <= 0;
        return DoraUserSeatItemDTO.builder()
                .userType(licensedUserType.getUserType())
                .seatLimit(seatLimit)
                .usedSeatCount(usedSeatCount)
                .availableSeatCount(unlimited ? 0 : Math.max(seatLimit - usedSeatCount, 0))
                .unlimited(unlimited)
                .build();
    }

    private int countUsersByLicensedType(
            DoraLicensedUserType licensedUserType,
            Map<String, String> effectiveUserTypeByUserId,
            int totalUserCount,
            int assignedUserCount) {
        if (!licensedUserType.isRoleBacked()) {
            // 非角色类型：总用户数减去已分配内置角色的用户数
            return Math.max(totalUserCount - assignedUserCount, 0);
        }
        // Counts map entries whose type string equals this type's code; users mapped to other
        // types are ignored.
        return (int) effectiveUserTypeByUserId.values().stream()
                .filter(userType -> StringUtils.equals(userType, licensedUserType.getUserType()))
                .count();
    }

    protected int countTotalUsers(String currentUserName) {
        UserSearchBean searchBean = new UserSearchBean();
        searchBean.setPage(TOTAL_USER_COUNT_PAGE);
        searchBean.setCount(TOTAL_USER_COUNT_SIZE);
        // An empty keyword, with admins and every availability state included, makes the reported
        // total cover all users the provider lists for this caller.
        searchBean.setKeyword("");
        searchBean.setNeedTotal(true);
        searchBean.setNeedAdmins(true);
        searchBean.setUserAvailableFilter(UserAvailableFilter.ALL);
        try {
            Map<String, Object> result = getDecisionUserServiceProvider().getAllUsers(
                    currentUserName,
                    searchBean,
                    false,
                    new OperationType[0]
            );
            Object total = result.get("total");
            // A missing or non-numeric total counts as 0 users.
            return total instanceof Number ? ((Number) total).intValue() : 0;
        } catch (Exception exception) {
            // Any failure from the platform service is rethrown unchecked, so getSeatAvailability
            // fails rather than reporting a count.
            throw new IllegalStateException("Count total dora users failed", exception);
        }
    }

    private Map<String, String> resolveEffectiveUserTypeByUserId() {
        List<String> builtInRoleIds = builtInRoleResolver.resolveBuiltInRoleIds();
        // With no built-in roles there is nothing to bind to, so no user gets an effective type
        // and the bindings query is skipped.
        if (builtInRoleIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // The first argument is an empty list; only enabled USER bindings to built-in roles and
        // the role-id-to-code map feed the resolution.
        return licensedUserTypeResolver.resolveEffectiveUserTypesByUserId(
                Collections.emptyList(),
                principalRoleBindingRepo.listEnabledByPrincipalTypeAndRoleIds(DoraPrincipalType.USER, builtInRoleIds),
                builtInRoleResolver.resolveLicensedRoleIdCodeMap()
        );
    }
}
