package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.dto.ConfigSubjectDTO;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;
import com.solberix.plugin.conversation.dto.preference.SubjectDisambiguationDTO;
import com.solberix.plugin.conversation.dto.user.UserTableDTO;

import java.util.List;

/**
 * 用户偏好相关服务接口
 */
public interface UserPreferenceService {
    /**
     * 获取有预热配置和确认的主题
     *
     * @return 主题list
     */
    List<ConfigSubjectDTO> getPreloadAndHasConfirmRecordsSubjects(UserAuthority userAuthority);

    /**
     * 获取提供偏好数据的用户
     */
    UserTableDTO findUserPreferenceUsers(UserAuthority userAuthority, int pageNo, String keyword);

    /**
     * 获取与主题相关的确认记录
     *
     * @param subjectId 主题id
     * @param userId    用户id
     */
    List<DisambiguationBean> getSubjectConfirmRecords(String subjectId, String userId);

    /**
     * 获取与数据标签相关的确认记录
     *
     * @param tagId  数据标签id
     * @param userId 用户id
     */
    List<DisambiguationBean> getTagConfirmRecords(String tagId, String userId);

    /**
     * 获取主题或者数据标签相关的确认记录
     *
     * @param subjectIds 主题或数据标签 id
     * @param userId     用户id
     */
    List<DisambiguationBean> getDisambiguationBeanBySubjectIds(List<String> subjectIds, String userId);

    /**
     * 获取指定用户的有权限的数据标签
     *
     * @param userId 用户id
     * @return 带表名的数据标签
     */
    List<DataTagDTO> getAuthorizedDataTags(String userId);

    /**
     * 获取主题下所有的schema信息
     *
     * @param subjectId     主题id
     * @param userAuthority 用户权限
     * @return 主题schema信息
     */
    SubjectSchemaBean getAllSubjectSchema(String subjectId, UserAuthority userAuthority);

    /**
     * 获取主题下表的schema信息
     *
     * @param subjectId 主题id
     * @param tableId   主题下的表id
     * @param userId    用户id
     * @return 表schema信息
     */
    TableSchemaBean getTableSchema(String subjectId, String tableId, String userId);

    /**
     * 保存确认记录
     *
     * @param userId 用户id
     * @param subjectIds    主题ids
     * @param disambiguationBeans   确认记录
     */
    void saveConfirmRecords(String userId, List<String> subjectIds, List<DisambiguationBean> disambiguationBeans);

    /**
     * 删除确认记录
     *
     * @param disambiguationBeans 确认记录
     */
    void deleteConfirmRecords(List<DisambiguationBean> disambiguationBeans);

    /**
     * 获取数据标签下主题的偏好记录及规则
     *
     * @param tagId 数据标签id
     * @param userId    用户id
     */
    SubjectDisambiguationDTO getSubjectDisambiguationRecords(String tagId, String userId);

    /**
     * 保存或修改数据标签下主题的偏好记录及规则,id不为空为修改, id为空为添加
     *
     * @param tagId  数据标签id
     * @param userId     用户id
     * @param subjectSentenceDisambiguationBeans 记录
     */
    void saveSubjectDisambiguationRecords(String tagId, String userId, List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans);


    /**
     * 删除父主题偏好记录及规则
     *
     * @param subjectSentenceDisambiguationBeans 父主题偏好记录列表
     */
    void deleteSubjectDisambiguationRecords(List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans);
}
