/*
 * Matches an IM user to a Dora user name for one channel, in either direction, using the match
 * mode configured for that channel. Each lookup normalizes the channel type and requires a
 * non-blank identity. It then reads the mode from the config repository, which falls back to NAME.
 * In NAME mode the trimmed input fills both sides and the result counts as matched without
 * touching the account-mapping repository. Other modes look up ImAccountMappingRepo and count as
 * matched only when the stored value on the other side is non-blank. resolveDeliveryIdentity
 * builds on matchDoraUser to give the external id used to send messages.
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

@AutoBind
/**
 * IM user match 服务实现类。
 */
public class FineImUserMatchService implements ImUserMatchService {
    private final ImAccountMappingRepo accountMappingRepo;
    private final ImUserMatchModeConfigRepo matchModeConfigRepo;

    /**
     * Looks up both repositories through ConversationContext when the instance is built.
     */
    public FineImUserMatchService() {
        this(ConversationContext.getBean(ImAccountMappingRepo.class),
                ConversationContext.getBean(ImUserMatchModeConfigRepo.class));
    }

    public FineImUserMatchService(ImAccountMappingRepo accountMappingRepo,
                                  ImUserMatchModeConfigRepo matchModeConfigRepo) {
        this.accountMappingRepo = accountMappingRepo;
        this.matchModeConfigRepo = matchModeConfigRepo;
    }

    @Override
    public ImUserMatchResultDTO matchExternalUser(String channelType, String externalIdentity) {
        String normalizedChannelType = normalizeChannelType(channelType);
        String normalizedExternalIdentity = requireText(externalIdentity, "externalIdentity can not be blank");
        ImUserMatchMode matchMode = resolveMatchMode(normalizedChannelType);
        // NAME mode treats the two identities as the same string: for externalIdentity " alice ",
        // both externalIdentity and doraUserName are "alice", and matched is true.
        if (matchMode == ImUserMatchMode.NAME) {
            return ImUserMatchResultDTO.builder()
                    .channelType(normalizedChannelType)
                    .matchMode(matchMode.name())
                    .externalIdentity(normalizedExternalIdentity)
                    .doraUserName(normalizedExternalIdentity)
                    .matched(true)
                    .build();
        }
        // The lookup is scoped to the normalized channel type, so the same external identity under
        // another channel is not found here.
        ImAccountMappingEntity entity = accountMappingRepo.findByExternalIdentity(
                normalizedChannelType, normalizedExternalIdentity);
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
        String normalizedDoraUserName = requireText(doraUserName, "doraUserName can not be blank");
        ImUserMatchMode matchMode = resolveMatchMode(normalizedChannelType);
        // Mirrors matchExternalUser: in NAME mode the Dora user name is returned as the external
        // identity.
        if (matchMode == ImUserMatchMode.NAME) {
            return ImUserMatchResultDTO.builder()
                    .channelType(normalizedChannelType)
                    .matchMode(matchMode.name())
                    .externalIdentity(normalizedDoraUserName)
                    .doraUserName(normalizedDoraUserName)
                    .matched(true)
                    .build();
        }
        // Reverse lookup. When the row is missing or its external identity is blank,
        // externalIdentity is null and matched is false.
        ImAccountMappingEntity entity = accountMappingRepo.findByDoraUserName(
                normalizedChannelType, normalizedDoraUserName);
        return ImUserMatchResultDTO.builder()
                .channelType(normalizedChannelType)
                .matchMode(matchMode.name())
                .externalIdentity(entity == null ? null : trimToNull(entity.getExternalIdentity()))
                .doraUserName(normalizedDoraUserName)
                .matched(entity != null && !isBlank(entity.getExternalIdentity()))
                .build();
    }

    @Override
    public String resolveDeliveryIdentity(String channelType, String doraUserName) {
        // A blank channel type or user name still throws here, because matchDoraUser validates
        // them; an unmatched user gives null instead of an exception.
        ImUserMatchResultDTO matchResult = matchDoraUser(channelType, doraUserName);
        // In NAME mode this step passes, so the trimmed Dora user name itself is the delivery
        // identity.
        if (matchResult == null || !matchResult.isMatched() || isBlank(matchResult.getExternalIdentity())) {
            return null;
        }
        return matchResult.getExternalIdentity().trim();
    }

    /**
     * Uses the same fallback as the config service's read path, so the mode applied here agrees
     * with what getMatchMode reports.
     */
    private ImUserMatchMode resolveMatchMode(String channelType) {
        ImUserMatchModeConfigEntity entity = matchModeConfigRepo.findByChannelType(channelType);
        if (entity == null || isBlank(entity.getMatchMode())) {
            return ImUserMatchMode.NAME;
        }
        return ImUserMatchMode.fromValue(entity.getMatchMode());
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

    /**
     * Turns whitespace-only stored values into null, so a result never carries a blank name or
     * identity.
     */
    private String trimToNull(String value) {
        return isBlank(value) ? null : value.trim();
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
