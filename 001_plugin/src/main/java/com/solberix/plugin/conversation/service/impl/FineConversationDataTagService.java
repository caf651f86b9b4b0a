/*
 * Serves data tags as DTOs built from the beans held in DataTagRepo, and narrows each tag's
 * subject IDs to those a user may access by passing them through
 * ConversationSubjectService.filterSubjectByAuth. save treats the incoming list as the full set of
 * tags: stored tags missing from it are removed, and then every given tag is written.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.preload.DataTagBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;
import com.solberix.plugin.conversation.exception.SessionRequestBeanInvalidException;
import com.solberix.plugin.conversation.repository.DataTagRepo;
import com.solberix.plugin.conversation.service.ConversationDataTagService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@AutoBind
public class FineConversationDataTagService implements ConversationDataTagService {

    /**
     * Both collaborators are looked up from ConversationContext once, when the service is
     * constructed.
     */
    private final DataTagRepo dataTagRepo = ConversationContext.getBean(DataTagRepo.class);
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);

    @Override
    public List<DataTagDTO> getAll() {
        return dataTagRepo.getAll().stream().map(DataTagDTO::fromBean).collect(Collectors.toList());
    }

    @Override
    public List<DataTagDTO> getAllWithAuth(UserAuthority userAuthority) {
        List<DataTagDTO> dataTagDTOList = getAll();
        for (DataTagDTO dataTagDTO : dataTagDTOList) {
            // Each tag keeps its place in the list; only its subject IDs are replaced by the
            // filtered ones.
            dataTagDTO.setSubjectIds(conversationSubjectService.filterSubjectByAuth(dataTagDTO.getSubjectIds(), userAuthority));
        }
        return dataTagDTOList;
    }

    @Override
    public void save(List<DataTagDTO> dataTags) {
        List<DataTagBean> existedDataTags = dataTagRepo.getAll();
        // Tag IDs are compared with StringUtils.equals, which treats two nulls as equal, and an
        // empty input list removes every stored tag.
        existedDataTags.stream()
                .filter(t -> dataTags.stream().noneMatch(tag -> StringUtils.equals(t.getTagId(), tag.getTagId())))
                .forEach(tag -> dataTagRepo.remove(tag.getTagId()));
        dataTags.forEach(dataTag -> dataTagRepo.save(dataTag.toBean()));
    }

    @Override
    public List<String> getAvailableSubjectIds(String tagId, UserAuthority userAuthority) {
        List<String> availableSubjectIds = new ArrayList<>();
        // A null or empty tag ID is rejected. A tag ID not found in the repository yields an empty
        // list, which is still passed through the authority filter.
        if (StringUtils.isNotEmpty(tagId)) {
            DataTagBean dataTagBean = dataTagRepo.getByTagId(tagId);
            if (dataTagBean != null) {
                availableSubjectIds = dataTagBean.getSubjectIds();
            }
            return conversationSubjectService.filterSubjectByAuth(availableSubjectIds, userAuthority);
        } else {
            throw new SessionRequestBeanInvalidException();
        }
    }
}
