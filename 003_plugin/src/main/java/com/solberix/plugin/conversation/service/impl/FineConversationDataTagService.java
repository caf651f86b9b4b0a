/*
 * Keeps two kinds of tags stored in TagRepo: data tags, which link a tag to subject IDs, and
 * semantic tags, which link a tag to dashboard entry IDs. Reads turn repository beans into DTOs
 * and then narrow them. Data tag subject IDs go through ConversationSubjectService's authority
 * filter. Semantic tag entries are checked against the preloaded dashboard nodes and the platform
 * authority controller. Both save methods treat the given list as the complete set: stored tags
 * missing from it are removed, and each given tag is saved with its list index as its position.
 * The data tag save removes before it saves. The semantic tag save saves first and then removes,
 * using IDs read before the save.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.dto.preload.PreloadDashboardNodeDTO;
import com.solberix.plugin.chat.dashboard.service.DashboardPreloadService;
import com.solberix.plugin.conversation.bean.preload.DataTagBean;
import com.solberix.plugin.conversation.bean.preload.SemanticTagBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;
import com.solberix.plugin.conversation.dto.datatag.SemanticTagDTO;
import com.solberix.plugin.conversation.exception.SessionRequestBeanInvalidException;
import com.solberix.plugin.conversation.repository.TagRepo;
import com.solberix.plugin.conversation.service.ConversationDataTagService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;
import com.fr.third.org.apache.commons.collections4.ListUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@AutoBind
public class FineConversationDataTagService implements ConversationDataTagService {


    /**
     * The three collaborators are looked up from ConversationContext when an instance is built, so
     * those beans must already be registered at that point.
     */
    private final TagRepo tagRepo = ConversationContext.getBean(TagRepo.class);
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final DashboardPreloadService dashboardPreloadService = ConversationContext.getBean(DashboardPreloadService.class);


    @Override
    public List<DataTagDTO> getAllDataTags() {
        return tagRepo.getAllDataTags()
                .stream()
                .map(DataTagDTO::fromBean)
                .collect(Collectors.toList());
    }

    @Override
    public List<DataTagDTO> getAllDataTagWithAuth(UserAuthority userAuthority) {
        // Each call builds fresh DTOs from the repository and then overwrites every DTO's subject
        // ID list with the subset the user may access. Tags are never dropped here, even when
        // their filtered list ends up empty.
        List<DataTagDTO> dataTagDTOList = getAllDataTags();
        // 过滤掉无权限的业务包id
        for (DataTagDTO dataTagDTO : dataTagDTOList) {
            dataTagDTO.setSubjectIds(conversationSubjectService.filterSubjectByAuth(dataTagDTO.getSubjectIds(), userAuthority));
        }
        return dataTagDTOList;
    }

    @Override
    public void saveDataTags(List<DataTagDTO> dataTags) {
        // Stored tags are matched to the input by tag ID with StringUtils.equals, and removal
        // happens before any save. An empty input list removes every stored data tag, because
        // noneMatch on an empty stream is true. Example: stored A, B, C with input [C, A] removes
        // B, then saves C at position 0 and A at position 1.
        List<DataTagBean> existedDataTags = tagRepo.getAllDataTags();
        //删除
        existedDataTags.stream()
                .filter(t -> dataTags.stream()
                        .noneMatch(tag -> StringUtils.equals(t.getTagId(), tag.getTagId())))
                .forEach(tag -> tagRepo.removeDataTagBean(tag.getTagId()));
        //新增修改
        IntStream.range(0, dataTags.size())
                .forEach(i -> tagRepo.saveDataTagBean(dataTags.get(i).toBean(), i));
    }

    @Override
    public List<String> getAvailableSubjectIds(String tagId, UserAuthority userAuthority) {
        List<String> availableSubjectIds = new ArrayList<>();
        // A null or empty tagId is rejected with SessionRequestBeanInvalidException. An unknown
        // tag ID leaves the list empty, so an empty list is handed to the authority filter.
        if (StringUtils.isNotEmpty(tagId)) {
            DataTagBean dataTagBean = tagRepo.getByTagId(tagId);
            if (dataTagBean != null) {
                availableSubjectIds = dataTagBean.getSubjectIds();
            }
            return conversationSubjectService.filterSubjectByAuth(availableSubjectIds, userAuthority);
        }
        throw new SessionRequestBeanInvalidException();
    }

    /**
     * 获取所有语义标签
     *
     * @return 所有语义标签
     */
    @Override
    public List<SemanticTagDTO> getAllSemanticTags() {
        List<SemanticTagDTO> semanticTagDTOS = tagRepo.getAllDashboardSemanticTags()
                .stream()
                .map(SemanticTagDTO::fromBean)
                .collect(Collectors.toList());
        // Preload nodes are fetched once and shared by every tag's filter. Each entry ID is then
        // matched by a linear scan of that list.
        List<PreloadDashboardNodeDTO> allPreloadDashboardNodes = dashboardPreloadService.getAllPreloadDashboardNodes();
        semanticTagDTOS.forEach(semanticTagDTO -> {
            List<String> entryIds = semanticTagDTO.getEntryIds();
            // 只保留在预加载仪表板中存在且能查到权限实体的条目
            semanticTagDTO.setEntryIds(ListUtils.emptyIfNull(entryIds)
                    .stream()
                    .filter(id -> {
                        try {
                            Optional<PreloadDashboardNodeDTO> optionalPreloadDashboardNodeDTO = allPreloadDashboardNodes.stream()
                                    .filter(node -> node.getId().equals(id)).findFirst();
                            return optionalPreloadDashboardNodeDTO.isPresent()
                                    && PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider()
                                    .getAuthorityController().getById(id) != null;
                        } catch (Exception e) {
                            // A failure while checking any single entry, including one from the
                            // authority lookup, aborts the whole read as a RuntimeException rather
                            // than skipping that entry.
                            throw new RuntimeException(e);
                        }
                    })
                    .collect(Collectors.toList()));
        });
        return semanticTagDTOS;
    }

    /**
     * 保存语义标签
     */
    @Override
    public void saveSemanticTag(List<SemanticTagDTO> semanticTagDTOS) {
        // 获取所有的语义标签
        List<SemanticTagBean> allDashboardSemanticTags = tagRepo.getAllDashboardSemanticTags();
        // 获取所有的语义标签ID
        List<String> allTagIds = allDashboardSemanticTags.stream()
                .map(SemanticTagBean::getTagId)
                .collect(Collectors.toList());

        // 保存传入的语义标签
        IntStream.range(0, semanticTagDTOS.size())
                .forEach(i -> tagRepo.saveDashboardSemanticTag(semanticTagDTOS.get(i).toBean(), i));

        // 获取已经保存的语义标签ID
        Set<String> savedTagIds = semanticTagDTOS.stream()
                .map(SemanticTagDTO::getTagId)
                .collect(Collectors.toSet());

        // 将不在保存列表中的语义标签ID筛选出来进行删除
        List<String> toDeleteList = allTagIds.stream()
                .filter(id -> !savedTagIds.contains(id))
                .collect(Collectors.toList());

        // 执行删除操作
        toDeleteList.forEach(tagRepo::removeSemanticTag);
    }


}
