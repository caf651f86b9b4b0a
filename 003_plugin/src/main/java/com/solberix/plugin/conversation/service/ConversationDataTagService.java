/*
 * Declares the read and save operations for two kinds of tags: data tags and semantic tags. Each
 * kind is read and saved as a whole list. Data-tag reads can also take a user authority, either to
 * list the tags or to list the subject ids under one tag.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;
import com.solberix.plugin.conversation.dto.datatag.SemanticTagDTO;

import java.util.List;

/**
 * 知识管理服务接口
 */
public interface ConversationDataTagService {

    /**
     * 获取所有的数据标签分类列表
     *
     * @return 数据标签分类列表
     */
    List<DataTagDTO> getAllDataTags();

    /**
     * Counterpart of getAllDataTags that also takes the user's authority. The implementation
     * decides what that authority narrows.
     */
    List<DataTagDTO> getAllDataTagWithAuth(UserAuthority userAuthority);

    /**
     * 保存数据标签
     *
     * @param dataTags 数据标签列表
     */
    void saveDataTags(List<DataTagDTO> dataTags);

    /**
     * 根据tagId获取有权限的所有subjectId
     */
    List<String> getAvailableSubjectIds(String tagId, UserAuthority userAuthority);

    /**
     * 获取所有的语义数据标签列表
     */
    List<SemanticTagDTO> getAllSemanticTags();

    /**
     * Takes the semantic tags as one list, like saveDataTags.
     */
    void saveSemanticTag(List<SemanticTagDTO> semanticTagDTOList);
}
