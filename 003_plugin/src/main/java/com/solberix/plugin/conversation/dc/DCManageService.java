/*
 * Declares the DC operations on subjects and schemas: adding DC dimensions and metrics to a
 * subject, and building plain, authorized or field-updated subject schemas and a table schema with
 * enums. It also covers converting a model index bean, filtering rejected fields for an intention,
 * checking DC authority, and looking up field info, a metric value or dimension values by id.
 * Those lookups report absence through Optional.
 */
package com.solberix.plugin.conversation.dc;

import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.dto.RejectFieldDTO;

import java.util.List;
import java.util.Optional;

public interface DCManageService {
    /**
     * DCAnalysisInfoBuilder keys the returned list by transfer name with Collectors.toMap, so
     * duplicate transfer names there make its build fail.
     */
    List<BIBusinessModelIndexBean> addDcDimensionAndMetricToSubject(String subjectId, UserAuthority userAuthority) throws FineEngineException;

    SubjectSchemaBean getAuthorizedSubjectSchema(UserAuthority userAuthority);

    SubjectSchemaBean constructPlainSubjectSchema(UserAuthority userAuthority);

    SubjectSchemaBean constructSubjectSchema(UserAuthority userAuthority) throws Exception;

    SubjectSchemaBean updateSpecificFields(List<String> addedFields, List<String> removedFields, UserAuthority userAuthority) throws Exception;

    TableSchemaBean constructTableSchemaWithEnum(UserAuthority userAuthority);

    SubjectModelSchemaBean convertModelBean(BIBusinessModelIndexBean modelIndexBean, UserAuthority userAuthority) throws Exception;

    List<RejectFieldDTO> filterRejectField(Intention intention, String modelId, UserAuthority userAuthority) throws Exception;

    boolean hasDCAuthority(UserAuthority userAuthority);

    Optional<TableFieldInfo> getFieldInfoFromIndexId(String indexId);

    Optional<Double> getMetricValueFromIndexId(String indexId, UserAuthority userAuthority);

    Optional<List<Object>> getDimensionValueFromDimensionId(String dimensionId, UserAuthority userAuthority);

}
