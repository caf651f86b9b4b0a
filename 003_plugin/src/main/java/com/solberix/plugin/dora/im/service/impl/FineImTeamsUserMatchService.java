/*
 * Proposes mappings between external IM users and the Dora users visible to the current login
 * user; the shown code only reads existing mappings and never writes one. match normalizes the
 * channel type and loads every visible agent developer and agent user page by page. It then skips
 * external users that already have a mapping and builds one suggestion for each remaining user.
 * Candidates are found first by lowercased UPN or mail against Dora username or email, then by
 * phone digits. Dora users already mapped to a different external identity are removed. One
 * candidate gives MATCHED, several give PENDING_CONFIRMATION and none gives UNMATCHED, and a count
 * of each status is returned with the suggestions.
 */
package com.solberix.plugin.dora.im.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.enums.DoraLicensedUserType;
import com.solberix.plugin.dora.auth.service.DoraUserService;
import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserPageDTO;
import com.solberix.plugin.dora.im.entity.ImAccountMappingEntity;
import com.solberix.plugin.dora.im.repository.ImAccountMappingRepo;
import com.solberix.plugin.dora.im.service.ImTeamsUserMatchService;
import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import com.solberix.plugin.dora.im.service.dto.ImTeamsExternalUserDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUserMappingSuggestionDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUserMatchRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUserMatchResultDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Teams 用户匹配服务实现。
 */
@AutoBind
public class FineImTeamsUserMatchService implements ImTeamsUserMatchService {

    /**
     * Page size passed to listUsers; loadVisibleUsers stops once page times this size reaches the
     * reported total.
     */
    private static final int QUERY_PAGE_SIZE = 50;

    private final DoraUserService doraUserService;
    private final ImAccountMappingRepo accountMappingRepo;

    public FineImTeamsUserMatchService() {
        this(ConversationContext.getBean(DoraUserService.class),
                ConversationContext.getBean(ImAccountMappingRepo.class));
    }

    public FineImTeamsUserMatchService(DoraUserService doraUserService,
                                       ImAccountMappingRepo accountMappingRepo) {
        this.doraUserService = doraUserService;
        this.accountMappingRepo = accountMappingRepo;
    }

    @Override
    public ImTeamsUserMatchResultDTO match(ImTeamsUserMatchRequestDTO request, UserAuthority userAuthority) {
        if (request == null) {
            throw new IllegalArgumentException("Teams user match request can not be null");
        }
        // Validated before the authority check, so a blank channel type fails first. The
        // normalized enum name is the key for every mapping lookup below.
        String normalizedChannelType = normalizeChannelType(request.getChannelType());
        if (userAuthority == null) {
            throw new IllegalArgumentException("Current login user can not be null");
        }

        // The reported total counts every submitted entry. Null entries and blank identities
        // increment none of the four counters, so the counters can add up to less than the total.
        List<ImTeamsExternalUserDTO> normalizedUsers = request.getUsers() == null
                ? Collections.emptyList() : request.getUsers();
        // Loaded once and reused for every external user, so the per-user matching adds no further
        // user-listing calls.
        List<DoraUserDTO> visibleUsers = loadVisibleUsers(userAuthority);
        List<ImTeamsUserMappingSuggestionDTO> suggestions = new ArrayList<>();
        int skippedMappedCount = 0;
        int matchedCount = 0;
        int pendingConfirmationCount = 0;
        int unmatchedCount = 0;

        for (ImTeamsExternalUserDTO user : normalizedUsers) {
            if (user == null || isBlank(user.getExternalIdentity())) {
                continue;
            }
            // An external identity that already has a mapping on this channel is counted as
            // skipped and gets no suggestion.
            if (accountMappingRepo.findByExternalIdentity(normalizedChannelType, user.getExternalIdentity().trim()) != null) {
                skippedMappedCount++;
                continue;
            }
            ImTeamsUserMappingSuggestionDTO suggestion = buildSuggestion(normalizedChannelType, user, visibleUsers);
            suggestions.add(suggestion);
            // These strings are the ones set by the suggestion helpers below; any other status is
            // counted as unmatched.
            if ("MATCHED".equals(suggestion.getMatchStatus())) {
                matchedCount++;
            } else if ("PENDING_CONFIRMATION".equals(suggestion.getMatchStatus())) {
                pendingConfirmationCount++;
            } else {
                unmatchedCount++;
            }
        }

        return ImTeamsUserMatchResultDTO.builder()
                .channelType(normalizedChannelType)
                .total(normalizedUsers.size())
                .skippedMappedCount(skippedMappedCount)
                .matchedCount(matchedCount)
                .pendingConfirmationCount(pendingConfirmationCount)
                .unmatchedCount(unmatchedCount)
                .suggestions(suggestions)
                .build();
    }

    /**
     * UPN or mail matching takes priority, and phone matching runs only when no Dora user matched
     * on UPN or mail at all. If identity hits exist but every one is mapped to another external
     * identity, the result is UNMATCHED with DORA_USER_ALREADY_MAPPED and the phone is never
     * checked.
     */
    private ImTeamsUserMappingSuggestionDTO buildSuggestion(String channelType,
                                                            ImTeamsExternalUserDTO externalUser,
                                                            List<DoraUserDTO> visibleUsers) {
        List<DoraUserDTO> identityMatches = filterIdentityMatches(externalUser, visibleUsers);
        List<DoraUserDTO> availableIdentityMatches = filterAlreadyMappedUsers(channelType, externalUser, identityMatches);
        if (availableIdentityMatches.size() == 1) {
            return matchedSuggestion(externalUser, availableIdentityMatches, "UPN_OR_EMAIL");
        }
        if (availableIdentityMatches.size() > 1) {
            return pendingSuggestion(externalUser, availableIdentityMatches, "UPN_OR_EMAIL_CONFLICT");
        }
        if (!identityMatches.isEmpty()) {
            return unmatchedSuggestion(externalUser, "DORA_USER_ALREADY_MAPPED");
        }

        List<DoraUserDTO> mobileMatches = filterMobileMatches(externalUser, visibleUsers);
        List<DoraUserDTO> availableMobileMatches = filterAlreadyMappedUsers(channelType, externalUser, mobileMatches);
        if (availableMobileMatches.size() == 1) {
            return matchedSuggestion(externalUser, availableMobileMatches, "MOBILE");
        }
        if (availableMobileMatches.size() > 1) {
            return pendingSuggestion(externalUser, availableMobileMatches, "MOBILE_CONFLICT");
        }
        if (!mobileMatches.isEmpty()) {
            return unmatchedSuggestion(externalUser, "DORA_USER_ALREADY_MAPPED");
        }
        return unmatchedSuggestion(externalUser, "MANUAL_REQUIRED");
    }

    /**
     * Callers pass exactly one candidate, so the first element is the match and also the only
     * candidate name.
     */
    private ImTeamsUserMappingSuggestionDTO matchedSuggestion(ImTeamsExternalUserDTO externalUser,
                                                              List<DoraUserDTO> candidates,
                                                              String reason) {
        DoraUserDTO matchedUser = candidates.get(0);
        return baseSuggestionBuilder(externalUser)
                .matchStatus("MATCHED")
                .matchReason(reason)
                .matchedDoraUserName(matchedUser.getUsername())
                .candidateDoraUserNames(Collections.singletonList(matchedUser.getUsername()))
                .build();
    }

    /**
     * No user is chosen here; the caller must confirm one of the listed candidate names.
     */
    private ImTeamsUserMappingSuggestionDTO pendingSuggestion(ImTeamsExternalUserDTO externalUser,
                                                              List<DoraUserDTO> candidates,
                                                              String reason) {
        return baseSuggestionBuilder(externalUser)
                .matchStatus("PENDING_CONFIRMATION")
                .matchReason(reason)
                .matchedDoraUserName(null)
                .candidateDoraUserNames(toCandidateUserNames(candidates))
                .build();
    }

    private ImTeamsUserMappingSuggestionDTO unmatchedSuggestion(ImTeamsExternalUserDTO externalUser, String reason) {
        return baseSuggestionBuilder(externalUser)
                .matchStatus("UNMATCHED")
                .matchReason(reason)
                .matchedDoraUserName(null)
                .candidateDoraUserNames(Collections.<String>emptyList())
                .build();
    }

    /**
     * Blank fields of the external user become null in the suggestion, and the other fields are
     * trimmed.
     */
    private ImTeamsUserMappingSuggestionDTO.ImTeamsUserMappingSuggestionDTOBuilder baseSuggestionBuilder(ImTeamsExternalUserDTO externalUser) {
        return ImTeamsUserMappingSuggestionDTO.builder()
                .externalIdentity(trimToNull(externalUser.getExternalIdentity()))
                .displayName(trimToNull(externalUser.getDisplayName()))
                .userPrincipalName(trimToNull(externalUser.getUserPrincipalName()))
                .mail(trimToNull(externalUser.getMail()))
                .mobilePhone(trimToNull(externalUser.getMobilePhone()));
    }

    private List<DoraUserDTO> filterIdentityMatches(ImTeamsExternalUserDTO externalUser, List<DoraUserDTO> visibleUsers) {
        Set<String> identityKeys = new LinkedHashSet<>();
        addIfPresent(identityKeys, normalizeEmail(externalUser.getUserPrincipalName()));
        addIfPresent(identityKeys, normalizeEmail(externalUser.getMail()));
        if (identityKeys.isEmpty()) {
            return Collections.emptyList();
        }
        List<DoraUserDTO> matches = new ArrayList<>();
        for (DoraUserDTO candidate : visibleUsers) {
            if (candidate == null) {
                continue;
            }
            String username = normalizeEmail(candidate.getUsername());
            String email = normalizeEmail(candidate.getEmail());
            if (identityKeys.contains(username) || identityKeys.contains(email)) {
                matches.add(candidate);
            }
        }
        return deduplicateUsers(matches);
    }

    /**
     * A candidate matches when the two key sets share any key. For example, "+86 13800001111"
     * gives keys {"8613800001111", "13800001111"}, which overlap a Dora mobile of "13800001111".
     */
    private List<DoraUserDTO> filterMobileMatches(ImTeamsExternalUserDTO externalUser, List<DoraUserDTO> visibleUsers) {
        Set<String> mobileKeys = normalizeMobileKeys(externalUser.getMobilePhone());
        if (mobileKeys.isEmpty()) {
            return Collections.emptyList();
        }
        List<DoraUserDTO> matches = new ArrayList<>();
        for (DoraUserDTO candidate : visibleUsers) {
            if (candidate == null) {
                continue;
            }
            Set<String> candidateMobileKeys = normalizeMobileKeys(candidate.getMobile());
            if (!Collections.disjoint(mobileKeys, candidateMobileKeys)) {
                matches.add(candidate);
            }
        }
        return deduplicateUsers(matches);
    }

    /**
     * A candidate stays when its username has no mapping on this channel, or when it is mapped to
     * this same external identity. Candidates with blank usernames are dropped.
     */
    private List<DoraUserDTO> filterAlreadyMappedUsers(String channelType,
                                                       ImTeamsExternalUserDTO externalUser,
                                                       List<DoraUserDTO> candidates) {
        List<DoraUserDTO> availableUsers = new ArrayList<>();
        String normalizedExternalIdentity = trimToNull(externalUser.getExternalIdentity());
        for (DoraUserDTO candidate : candidates) {
            if (candidate == null || isBlank(candidate.getUsername())) {
                continue;
            }
            ImAccountMappingEntity entity = accountMappingRepo.findByDoraUserName(channelType, candidate.getUsername().trim());
            if (entity == null) {
                availableUsers.add(candidate);
                continue;
            }
            String mappedExternalIdentity = trimToNull(entity.getExternalIdentity());
            if (!isBlank(normalizedExternalIdentity) && normalizedExternalIdentity.equals(mappedExternalIdentity)) {
                availableUsers.add(candidate);
            }
        }
        return availableUsers;
    }

    /**
     * Pages start at 1 and users are restricted to the two licensed types. Entries are
     * deduplicated by id across pages, and entries with a blank id are skipped.
     */
    private List<DoraUserDTO> loadVisibleUsers(UserAuthority userAuthority) {
        List<DoraUserDTO> users = new ArrayList<>();
        Set<String> seenUserIds = new LinkedHashSet<>();
        int page = 1;
        long total = 0;
        Set<String> userTypes = new LinkedHashSet<>(Arrays.asList(
                DoraLicensedUserType.AGENT_DEVELOPER.getUserType(),
                DoraLicensedUserType.AGENT_USER.getUserType()));
        try {
            do {
                DoraUserPageDTO currentPage = doraUserService.listUsers(
                        userAuthority.getUserName(),
                        userAuthority.getUserId(),
                        "",
                        userTypes,
                        page,
                        QUERY_PAGE_SIZE);
                // A null page ends the loop, and the users collected so far are returned.
                if (currentPage == null) {
                    break;
                }
                total = currentPage.getTotal();
                List<DoraUserDTO> items = currentPage.getItems();
                if (items != null) {
                    for (DoraUserDTO item : items) {
                        if (item == null || isBlank(item.getId())) {
                            continue;
                        }
                        if (seenUserIds.add(item.getId())) {
                            users.add(item);
                        }
                    }
                }
                // With a total of 120 the loop fetches pages 1, 2 and 3 (3 * 50 = 150 >= 120). A
                // total of 0 stops after the first page.
                if ((long) page * QUERY_PAGE_SIZE >= total) {
                    break;
                }
                page++;
            } while (true);
            return users;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load visible dora users failed, currentUser={}",
                    userAuthority.getUserName(), e);
            throw new IllegalStateException("Load visible dora users failed", e);
        }
    }

    /**
     * Deduplicates by trimmed username and keeps the first occurrence; users with blank usernames
     * are dropped.
     */
    private List<DoraUserDTO> deduplicateUsers(List<DoraUserDTO> users) {
        List<DoraUserDTO> result = new ArrayList<>();
        Set<String> seenUserNames = new LinkedHashSet<>();
        for (DoraUserDTO user : users) {
            String userName = user == null ? null : trimToNull(user.getUsername());
            if (!isBlank(userName) && seenUserNames.add(userName)) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * Keeps the candidates' order and removes repeated names after trimming.
     */
    private List<String> toCandidateUserNames(List<DoraUserDTO> candidates) {
        return candidates.stream()
                .map(DoraUserDTO::getUsername)
                .filter(StringUtils::isNotEmpty)
                .map(String::trim)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Always includes all digits. When the number starts with 86 and has more than 11 digits, the
     * last 11 digits are added as a second key so numbers with and without the prefix can meet.
     */
    private Set<String> normalizeMobileKeys(String mobile) {
        String normalized = digitsOnly(mobile);
        if (StringUtils.isEmpty(normalized)) {
            return Collections.emptySet();
        }
        Set<String> keys = new LinkedHashSet<>();
        keys.add(normalized);
        if (normalized.startsWith("86") && normalized.length() > 11) {
            keys.add(normalized.substring(normalized.length() - 11));
        }
        return keys;
    }

    private String normalizeEmail(String value) {
        String normalized = trimToNull(value);
        return normalized == null ? null : normalized.toLowerCase();
    }

    /**
     * Returns null for an empty input or one with no digits, and normalizeMobileKeys then yields
     * an empty set.
     */
    private String digitsOnly(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (char current : value.toCharArray()) {
            if (Character.isDigit(current)) {
                builder.append(current);
            }
        }
        return builder.length() == 0 ? null : builder.toString();
    }

    /**
     * Blank input throws IllegalArgumentException; otherwise the trimmed value is resolved through
     * ImChannelType and its constant name is returned.
     */
    private String normalizeChannelType(String channelType) {
        return ImChannelType.fromValue(requireText(channelType, "channelType can not be blank")).name();
    }

    private String requireText(String value, String message) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    private void addIfPresent(Set<String> values, String value) {
        if (!StringUtils.isEmpty(value)) {
            values.add(value);
        }
    }

    private String trimToNull(String value) {
        return isBlank(value) ? null : value.trim();
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
