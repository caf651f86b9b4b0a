/*
 * Declares data-tag operations on DataTagDTO lists: reading all tags with or without a
 * UserAuthority, and saving a list.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;

import java.util.List;

public interface ConversationDataTagService {

    List<DataTagDTO> getAll();

    List<DataTagDTO> getAllWithAuth(UserAuthority userAuthority);

    void save(List<DataTagDTO> dataTagDTOS);

    /**
     * Maps one tag id to subject id strings for the given UserAuthority.
     */
    List<String> getAvailableSubjectIds(String dataTagId, UserAuthority userAuthority);
}
