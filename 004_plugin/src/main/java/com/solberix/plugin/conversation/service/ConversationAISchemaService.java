/*
 * Contract for loading, preloading, deleting and reading subject schema beans, together with the
 * dimension enum values of their fields. Reads are made under a user's authority.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.PreLoadSubjectDTO;

import java.util.List;

public interface ConversationAISchemaService {
    /**
     * 获取业务包指定业务主题的对话主题表和字段表结构以及枚举值对象
     *
     * @param authority       当前用户认证信息
     */
    void loadSubjectSchema(SubjectSchemaBean schemaBean, UserAuthority authority);

    /**
     * Takes schema beans and preload DTOs as two separate lists.
     */
    void preloadSubjectSchemas(List<SubjectSchemaBean> schemas, List<PreLoadSubjectDTO> preloadSubjectDTOs);

    void deletePreloadedSubjects(List<String> deletedSubjectIds);

    /**
     * size caps the number of dimension enum values kept for each field.
     */
    List<SubjectSchemaBean> getPreloadedSchema(List<String> subjectIds, int size, UserAuthority authority);

    /**
     * Looks up the enum values of one field by subject, table and field id.
     */
    List<Object> getPreloadDimensionEnum(String subjectId,String tableId,String fieldId,UserAuthority authority);

    /**
     * Returns subject ids only, not schema beans.
     */
    List<String> getExistSubjectIds();

}
