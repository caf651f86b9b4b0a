/*
 * Resolves, in either direction, which external IM account corresponds to a user name on a
 * channel. Each channel has a match mode taken from the match-mode config repository, with NAME as
 * the fallback when no usable config exists. In NAME mode the user name and the external identity
 * are the same string and no mapping lookup happens; in other modes the account mapping repository
 * decides. The batch matchDoraUser resolves modes and mappings for a whole set of channels in one
 * query each. The single-channel matchDoraUser and resolveDeliveryIdentity are built on it, while
 * matchExternalUser does its own single-channel lookups.
 */
package com.solberix.plugin.dora.im.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.im.entity.ImAccountMappingEntity;
import com.solberix.plugin.dora.im.entity.ImUserMatchModeConfigEntity;
import com.solberix.plugin.dora.im.repository.ImAccountMappingRepo;
import com.solberix.plugin.dora.im.repository.ImUserMatchModeConfigRepo;
import com.solberix.plugin.dora.im.service.ImUserMatchMode;
import com.solberix.plugin.dora.im.service.ImUserMatchService;
import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import com.solberix.plugin.dora.im.service.dto.ImUserMatchResultDTO;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@AutoBind
public class FineImUserMatchService implements ImUserMatchService {

    private final ImAccountMappingRepo accountMappingRepo;
    private final ImUserMatchModeConfigRepo matchModeConfigRepo;

    /**
     * Takes both repositories from ConversationContext and delegates to the constructor that
     * accepts them directly.
     */
    public FineImUserMatchService() {
        this(
                ConversationContext.getBean(ImAccountMappingRepo.class),
                ConversationContext.getBean(ImUserMatchModeConfigRepo.class)
        );
    }

    public FineImUserMatchService(ImAccountMappingRepo accountMappingRepo,
                                  ImUserMatchModeConfigRepo matchModeConfigRepo) {
        this.accountMappingRepo = accountMappingRepo;
        this.matchModeConfigRepo = matchModeConfigRepo;
    }

    @Override
    public ImUserMatchResultDTO matchExternalUser(String channelType, String externalIdentity) {
        // Each channel type becomes the ImChannelType constant's name, the single form used for
        // every repository query and map key in this class.
        String normalizedChannelType = normalizeChannelType(channelType);
        String normalizedExternalIdentity = requireText(externalIdentity, "externalIdentity can not be blank");
        ImUserMatchMode matchMode = resolveMatchMode(normalizedChannelType);
        // In NAME mode the external identity is taken as the user name itself and always reported
        // as matched, without a mapping lookup.
        if (matchMode == ImUserMatchMode.NAME) {
            return ImUserMatchResultDTO.builder()
                    .channelType(normalizedChannelType)
                    .matchMode(matchMode.name())
                    .externalIdentity(normalizedExternalIdentity)
                    .doraUserName(normalizedExternalIdentity)
                    .matched(true)
                    .build();
        }
        // A mapping row whose user name is blank counts as unmatched, with doraUserName null.
        ImAccountMappingEntity entity = accountMappingRepo.findByExternalIdentity(normalizedChannelType, normalizedExternalIdentity);
        return ImUserMatchResultDTO.builder()
                .channelType(normalizedChannelType)
                .matchMode(matchMode.name())
                .externalIdentity(normalizedExternalIdentity)
                .doraUserName(entity == null ? null : trimToNull(entity.getDoraUserName()))
                .matched(entity != null && !isBlank(entity.getDoraUserName()))
                .build();
    }

    @Override
    public ImUserMatchResultDTO matchDoraUser(String channelType, String doraUserName) {
        String normalizedChannelType = normalizeChannelType(channelType);
        // Wraps the channel in a one-element set and reads back its entry; the batch method keys
        // results by the same normalized name, so the lookup finds it.
        return matchDoraUser(Collections.singleton(normalizedChannelType), doraUserName)
                .get(normalizedChannelType);
    }

    @Override
    public Map<String, ImUserMatchResultDTO> matchDoraUser(Set<String> channelTypes, String doraUserName) {
        // The user name is checked first, so a blank name throws even when the channel set is
        // empty.
        String normalizedDoraUserName = requireText(doraUserName, "doraUserName can not be blank");
        // Channel values that normalize to the same name collapse into one entry, and a null or
        // empty set returns an empty map below.
        Set<String> normalizedChannelTypes = normalizeChannelTypes(channelTypes);
        if (normalizedChannelTypes.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, ImUserMatchMode> matchModeByChannel = resolveMatchModes(normalizedChannelTypes);
        // Only channels not in NAME mode need the mapping query; with two channels where one is in
        // NAME mode, only the other is sent to the repository.
        Set<String> mappingChannelTypes = new LinkedHashSet<String>();
        for (String normalizedChannelType : normalizedChannelTypes) {
            if (matchModeByChannel.get(normalizedChannelType) != ImUserMatchMode.NAME) {
                mappingChannelTypes.add(normalizedChannelType);
            }
        }
        Map<String, ImAccountMappingEntity> mappingByChannel = findAccountMappings(normalizedDoraUserName, mappingChannelTypes);
        Map<String, ImUserMatchResultDTO> result = new LinkedHashMap<String, ImUserMatchResultDTO>();
        // Iterates the normalized set so the result keeps the caller's channel order.
        // mappingByChannel has no entry for NAME channels or unmapped ones, so the get passes null
        // for them.
        for (String normalizedChannelType : normalizedChannelTypes) {
            ImUserMatchMode matchMode = matchModeByChannel.get(normalizedChannelType);
            result.put(
                    normalizedChannelType,
                    buildDoraUserMatchResult(
                            normalizedChannelType,
                            normalizedDoraUserName,
                            matchMode,
                            mappingByChannel.get(normalizedChannelType)
                    )
            );
        }
        return result;
    }

    @Override
    public String resolveDeliveryIdentity(String channelType, String doraUserName) {
        ImUserMatchResultDTO matchResult = matchDoraUser(channelType, doraUserName);
        // An unmatched channel or a blank identity gives null; otherwise the identity is trimmed
        // again before it is returned.
        if (matchResult == null || !matchResult.isMatched() || isBlank(matchResult.getExternalIdentity())) {
            return null;
        }
        return matchResult.getExternalIdentity().trim();
    }

    private ImUserMatchMode resolveMatchMode(String channelType) {
        ImUserMatchModeConfigEntity entity = matchModeConfigRepo.findByChannelType(channelType);
        // A missing config row or a blank mode falls back to NAME.
        if (entity == null || isBlank(entity.getMatchMode())) {
            return ImUserMatchMode.NAME;
        }
        return ImUserMatchMode.fromValue(entity.getMatchMode());
    }

    private Map<String, ImUserMatchMode> resolveMatchModes(Set<String> channelTypes) {
        Map<String, ImUserMatchMode> result = new LinkedHashMap<String, ImUserMatchMode>();
        for (String channelType : channelTypes) {
            // Pre-filling NAME gives every requested channel a mode even when it has no config
            // row.
            result.put(channelType, ImUserMatchMode.NAME);
        }
        List<ImUserMatchModeConfigEntity> entities = matchModeConfigRepo.listByChannelTypes(channelTypes);
        if (entities == null) {
            return result;
        }
        for (ImUserMatchModeConfigEntity entity : entities) {
            if (entity == null || isBlank(entity.getChannelType()) || isBlank(entity.getMatchMode())) {
                continue;
            }
            // Stored channel types are normalized again so they match the requested keys; rows for
            // channels that were not requested are ignored, and a later row for the same channel
            // overwrites an earlier one.
            String normalizedChannelType = normalizeChannelType(entity.getChannelType());
            if (channelTypes.contains(normalizedChannelType)) {
                result.put(normalizedChannelType, ImUserMatchMode.fromValue(entity.getMatchMode()));
            }
        }
        return result;
    }

    private Map<String, ImAccountMappingEntity> findAccountMappings(String doraUserName, Set<String> channelTypes) {
        // No query is issued when every requested channel is in NAME mode.
        if (channelTypes.isEmpty()) {
            return Collections.emptyMap();
        }
        List<ImAccountMappingEntity> entities = accountMappingRepo.findByDoraUserNameAndChannelTypes(doraUserName, channelTypes);
        Map<String, ImAccountMappingEntity> result = new LinkedHashMap<String, ImAccountMappingEntity>();
        if (entities == null) {
            return result;
        }
        for (ImAccountMappingEntity entity : entities) {
            if (entity == null || isBlank(entity.getChannelType())) {
                continue;
            }
            String normalizedChannelType = normalizeChannelType(entity.getChannelType());
            if (channelTypes.contains(normalizedChannelType)) {
                // When several mapping rows normalize to one channel, the last one in the list
                // wins.
                result.put(normalizedChannelType, entity);
            }
        }
        return result;
    }

    private ImUserMatchResultDTO buildDoraUserMatchResult(String channelType,
                                                          String doraUserName,
                                                          ImUserMatchMode matchMode,
                                                          ImAccountMappingEntity entity) {
        // NAME mode mirrors the user name into the external identity; other modes use the
        // mapping's trimmed identity, or null when there is no mapping.
        String externalIdentity = matchMode == ImUserMatchMode.NAME
                ? doraUserName
                : (entity == null ? null : trimToNull(entity.getExternalIdentity()));
        return ImUserMatchResultDTO.builder()
                .channelType(channelType)
                .matchMode(matchMode.name())
                .externalIdentity(externalIdentity)
                .doraUserName(doraUserName)
                .matched(!isBlank(externalIdentity))
                .build();
    }

    private Set<String> normalizeChannelTypes(Set<String> channelTypes) {
        if (channelTypes == null || channelTypes.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> result = new LinkedHashSet<String>();
        for (String channelType : channelTypes) {
            // Each element goes through requireText, so a null or blank element throws rather than
            // being skipped.
            result.add(normalizeChannelType(channelType));
        }
        return result;
    }

    private String normalizeChannelType(String channelType) {
        return ImChannelType.fromValue(requireText(channelType, "channelType can not be blank")).name();
    }

    private String requireText(String value, String message) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    private String trimToNull(String value) {
        return isBlank(value) ? null : value.trim();
    }

    /**
     * Whitespace-only strings count as blank, the same as null and empty.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
