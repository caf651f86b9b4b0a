package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.preload.PreLoadSubjectDTO;

import java.util.List;

/**
 * loadSubjectSchema replaces any schema already loaded for the session. Preloaded schemas are held
 * separately: preloadSubjectSchemas adds them, deletePreloadedSubjects drops them, and
 * getPreloadedSchema returns only those whose subject still exists.
 */
public interface ConversationAISchemaService {

    /**
     * 加载主题 id 指定的知识库主题，这将会清除已存在的主题
     *
     * @param schemaBean       预加载主题对象
     * @param userAuthority 用户权限
     * @param chatSessionId 会话id
     */
    void loadSubjectSchema(SubjectSchemaBean schemaBean, UserAuthority userAuthority, String chatSessionId, AIFunction aiFunction);

    /**
     * 预加载主题
     *
     * @param subjectSchemaBeans      主题 schema 对象
     * @param preLoadSubjectDTOs 预加载主题 对象
     */
    void preloadSubjectSchemas(List<SubjectSchemaBean> subjectSchemaBeans, List<PreLoadSubjectDTO> preLoadSubjectDTOs);

    /**
     * 清除预加载主题 schema 缓存
     */
    void deletePreloadedSubjects(List<String> deleteSubjectIds);

    /**
     * 获取预加载主题 schema 列表
     * 返回范围：从预加载的主题中找到存在于当前subjectIds 主题的预加载 schema 对象
     *
     * @param subjectIds subjectIds
     * @param userAuthority        用户权限
     * @return {@link List<SubjectSchemaBean>}
     */
    List<SubjectSchemaBean> getPreloadedSchema(List<String> subjectIds, int size, UserAuthority userAuthority);

    /**
     * 获取预加载主题的维度枚举值
     *
     * @return {@link List<Object>}
     */
    List<Object> getPreloadDimensionEnum(String subjectId, String tableId, String fieldId, UserAuthority userAuthority);

    /**
     * 获取当前新的主题ID
     */
    List<String> getExistSubjectIds();
}
