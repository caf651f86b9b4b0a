package com.solberix.plugin.conversation.dc;

import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.dto.RejectFieldDTO;
import com.solberix.plugin.conversation.model.intent.Intention;

import java.util.List;
import java.util.Optional;

/**
 * Builds subject schemas from data-center dimensions and metrics and answers per-field lookups;
 * nearly every call takes the caller's UserAuthority.
 */
public interface DCManageService {

    /**
     * Returns model index beans for the given subject ID and may throw FineEngineException.
     */
    List<BIBusinessModelIndexBean> addDcDimensionAndMetricToSubject(String subjectId, UserAuthority userAuthority) throws FineEngineException;

    SubjectSchemaBean getAuthorizedSubjectSchema(UserAuthority userAuthority);

    /**
     * Unlike constructSubjectSchema below, this variant declares no checked exception.
     */
    SubjectSchemaBean constructPlainSubjectSchema(UserAuthority userAuthority);

    SubjectSchemaBean constructSubjectSchema(UserAuthority userAuthority) throws Exception;

    /**
     * Takes one list of added field IDs and one of removed field IDs and returns the resulting
     * schema; it may throw any checked exception.
     */
    SubjectSchemaBean updateSpecificFields(List<String> addedFields, List<String> removedFields, UserAuthority userAuthority) throws Exception;

    TableSchemaBean constructTableSchemaWithEnum(UserAuthority userAuthority);

    SubjectModelSchemaBean convertModelBean(BIBusinessModelIndexBean modelIndexBean, UserAuthority userAuthority) throws Exception;

    /**
     * 过滤掉无权限字段 filter reject field
     *
     * @param intention 意图
     * @param modelId     模型id
     */
    List<RejectFieldDTO> filterRejectField(Intention intention, String modelId, UserAuthority userAuthority) throws Exception;

    boolean hasDCAuthority(UserAuthority userAuthority);

    /**
     * 获取表格字段信息
     *
     * @param indexId 指标id
     * @return 表格字段信息
     */
    Optional<TableFieldInfo> getFieldInfoFromIndexId(String indexId);

    /**
     * 获取指标值
     *
     * @param indexId       指标id
     * @param userAuthority 用户权限
     * @return 指标值
     */
    Optional<Double> getMetricValueFromIndexId(String indexId, UserAuthority userAuthority);

    /**
     * 获取维度值
     *
     * @param dimensionId   维度id
     * @param userAuthority 用户权限
     * @return 维度值
     */
    Optional<List<Object>> getDimensionValueFromDimensionId(String dimensionId, UserAuthority userAuthority);
}
