/*
 * Reads and updates the user-match mode stored for each IM channel type. Both public methods first
 * normalize the channel type to an ImChannelType constant name and use that name as the repository
 * key. A channel with no stored row, or a row with a blank mode, reads as NAME. An update either
 * changes the existing row for the channel type or inserts one, then returns the values it wrote.
 */
package com.solberix.plugin.dora.im.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.im.entity.ImUserMatchModeConfigEntity;
import com.solberix.plugin.dora.im.repository.ImUserMatchModeConfigRepo;
import com.solberix.plugin.dora.im.service.ImUserMatchMode;
import com.solberix.plugin.dora.im.service.ImUserMatchModeConfigService;
import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import com.solberix.plugin.dora.im.service.dto.ImUserMatchModeDTO;

import java.util.UUID;

@AutoBind
/**
 * Fine IM user match mode config service implementation.
 */
public class FineImUserMatchModeConfigService implements ImUserMatchModeConfigService {
    private final ImUserMatchModeConfigRepo matchModeConfigRepo;

    /**
     * Looks the repository up through ConversationContext when the instance is built; the other
     * constructor takes one directly.
     */
    public FineImUserMatchModeConfigService() {
        this(ConversationContext.getBean(ImUserMatchModeConfigRepo.class));
    }

    public FineImUserMatchModeConfigService(ImUserMatchModeConfigRepo matchModeConfigRepo) {
        this.matchModeConfigRepo = matchModeConfigRepo;
    }

    @Override
    public ImUserMatchModeDTO getMatchMode(String channelType) {
        String normalizedChannelType = normalizeChannelType(channelType);
        ImUserMatchMode matchMode = resolvePersistedMode(normalizedChannelType);
        return ImUserMatchModeDTO.builder()
                .channelType(normalizedChannelType)
                .matchMode(matchMode.name())
                .build();
    }

    @Override
    public ImUserMatchModeDTO updateMatchMode(String channelType, String matchMode) {
        String normalizedChannelType = normalizeChannelType(channelType);
        // The mode is checked before any repository access, so a blank mode throws
        // IllegalArgumentException and nothing is read or written.
        ImUserMatchMode normalizedMatchMode = ImUserMatchMode.fromValue(
                requireText(matchMode, "matchMode can not be blank"));
        // Upsert by channel type: an existing row keeps its id and createdAt, and only a missing
        // row gets a random UUID id and a creation time.
        ImUserMatchModeConfigEntity entity = matchModeConfigRepo.findByChannelType(normalizedChannelType);
        // One timestamp serves both fields, so a newly inserted row has createdAt equal to
        // updatedAt.
        long now = System.currentTimeMillis();
        if (entity == null) {
            entity = new ImUserMatchModeConfigEntity();
            entity.setId(UUID.randomUUID().toString());
            entity.setCreatedAt(now);
        }
        entity.setChannelType(normalizedChannelType);
        // The stored mode is the enum constant name, which is the form resolvePersistedMode later
        // passes back to fromValue.
        entity.setMatchMode(normalizedMatchMode.name());
        entity.setUpdatedAt(now);
        matchModeConfigRepo.save(entity);
        // The response echoes the normalized values without reading the row back.
        return ImUserMatchModeDTO.builder()
                .channelType(normalizedChannelType)
                .matchMode(normalizedMatchMode.name())
                .build();
    }

    private ImUserMatchMode resolvePersistedMode(String channelType) {
        ImUserMatchModeConfigEntity entity = matchModeConfigRepo.findByChannelType(channelType);
        // A null row or a blank stored mode falls back to NAME instead of calling fromValue.
        if (entity == null || isBlank(entity.getMatchMode())) {
            return ImUserMatchMode.NAME;
        }
        return ImUserMatchMode.fromValue(entity.getMatchMode());
    }

    private String normalizeChannelType(String channelType) {
        // The input is trimmed before lookup, so " x " and "x" resolve the same way, and the enum
        // name is returned rather than the raw input.
        return ImChannelType.fromValue(requireText(channelType, "channelType can not be blank")).name();
    }

    /**
     * Throws with the given message when the value is null, empty or only whitespace; otherwise it
     * returns the trimmed value.
     */
    private String requireText(String value, String message) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
