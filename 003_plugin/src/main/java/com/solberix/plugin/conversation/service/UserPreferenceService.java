package com.solberix.plugin.conversation.service;

import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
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
 * Reads and writes per-user correction (disambiguation) records for subjects, tables, fields and
 * tags, plus schema and folder lookups.
 */
public interface UserPreferenceService {

    /**
     * 获取预加载模型已确认未保存用户习惯记录的表
     *
     * @param userAuthority 用户
     * @return 表信息
     */
    List<ConfigSubjectDTO> getPreloadAndHasConfirmRecordsSubjects(UserAuthority userAuthority);

    /**
     * 获取有用户习惯记录的用户
     *
     * @param userAuthority 用户
     * @param pageNo     分页
     * @param keyword       查询关键字
     * @return 用户信息
     */
    UserTableDTO findUserPreferenceUsers(UserAuthority userAuthority, int pageNo, String keyword);


    /**
     * 获取业务包的订正记录
     *
     * @param subjectId 业务包id
     * @param userId  用户id
     * @return 订正记录
     */
    List<DisambiguationBean> getSubjectConfirmRecords(String subjectId, String userId);


    /**
     * 获取数据中心的纠正纪录
     *
     * @param userId 用户id
     * @return 订正记录
     */
    List<DisambiguationBean> getDCConfirmRecords(String userId);


    /**
     * 获取标签的纠正纪录
     *
     * @param tagId  标签id
     * @param userId 用户id
     * @return 订正记录
     */
    List<DisambiguationBean> getTagConfirmRecords(String tagId, String userId);

    /**
     * 获取主题模型订正记录
     *
     * @param subjectIds 模型id列表
     * @param userId     用户id
     * @return 订正记录
     */
    List<DisambiguationBean> getDisambiguationBeanBySubjectIds(List<String> subjectIds, String userId);

    /**
     * 获取数据标签列表
     *
     * @param userId 用户id
     * @return 数据标签列表
     */

    List<DataTagDTO> getAuthorizedDataTags(String userId);

    /**
     * Takes the full UserAuthority, while getTableSchema below takes only a user id.
     */
    SubjectSchemaBean getAllSubjectSchema(String subjectId, UserAuthority userAuthority);

    /**
     * Needs both the subject id and the table id to locate the table.
     */
    TableSchemaBean getTableSchema(String subjectId, String tableId, String userId);

    SimpleFolderBean getAllFolderInfo(UserAuthority userAuthority);

    /**
     * 保存字段纠正记录
     *
     * @param userId              用户id
     * @param subjectIds          业务包id列表
     * @param disambiguationBeans 保存指令
     */
    void saveConfirmRecords(String userId, List<String> subjectIds, List<DisambiguationBean> disambiguationBeans);

    /**
     * 移除字段纠正记录
     *
     * @param disambiguationBeans 移除记录列表
     */
    void deleteConfirmRecords(List<DisambiguationBean> disambiguationBeans);

    /**
     * Subject-level correction records for one user over the subjects available under the tag, as
     * opposed to the field, table and tag records above.
     */
    SubjectDisambiguationDTO getSubjectDisambiguationRecords(String tagId, String userId);

    /**
     * Records are saved under the subjects available under the tag, and the user.
     */
    void saveSubjectDisambiguationRecords(String tagId, String userId, List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans);

    /**
     * Receives only the beans, with no subject or user id.
     */
    void deleteSubjectDisambiguationRecords(List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans);
}
