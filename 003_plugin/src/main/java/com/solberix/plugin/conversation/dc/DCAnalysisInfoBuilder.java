/*
 * Computes which fields of one subject schema the dashboard relation service reports as related,
 * returning a map from field id to DCFieldRelation. build opens an edit session as the first admin
 * user, creates a temporary subject and adds the DC dimensions and metrics to it. It then sends
 * one analysis entity per schema model, made by buildAnalysisEntityBean and
 * buildAnalysisFieldBean, to the relation query. The response's integer codes are mapped back to
 * field ids and resolved through the schema by getFieldInfo; fields it cannot resolve are left
 * out. The schema bean and the two services fetched from ConversationContext at construction are
 * the only state.
 */
package com.solberix.plugin.conversation.dc;

import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.bean.widget.RelationInfoResponseBean;
import com.solberix.dashboard.api.request.widget.RelationInfoAnalysisEntityBean;
import com.solberix.dashboard.api.request.widget.RelationInfoAnalysisFieldBean;
import com.solberix.dashboard.api.request.widget.RelationInfoRequestBean;
import com.solberix.dashboard.api.service.FineDashBoardService;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.dc.relation.DCFieldRelation;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.session.SubjectEditSessionManager;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.RandomUtils;
import com.fr.decision.webservice.v10.user.UserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class DCAnalysisInfoBuilder {

    /**
     * Supplies the models and fields for the request, and resolves names, types and model ids of
     * the field ids that come back.
     */
    private final SubjectSchemaBean schemaBean;

    protected final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);

    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);

    public DCAnalysisInfoBuilder(SubjectSchemaBean schemaBean) {
        this.schemaBean = schemaBean;
    }

    public Map<String, DCFieldRelation> build() {
        EditSession editSession = null;
        UserAuthority userAuthority = null;
        try {
            // A fresh UUID gives every build call its own temporary subject id.
            String tempSubjectId = "QA_TEMP_" + RandomUtils.getUUID();
            final List<String> adminUserIdList = UserService.getInstance().getAdminUserIdList();
            // A null or empty admin list throws inside the try, so the catch block wraps this
            // exception once more.
            if(CollectionUtils.isEmpty(adminUserIdList)){
                throw new RuntimeException("Failed to construct admin user authority, build dc analysis info failed");
            }
            userAuthority = UserAuthorityUtil.constructUserByUserId(adminUserIdList.get(0));
            // The session stays open across subject creation, model registration and the relation
            // query, and is closed after the query returns or when any of these steps fails.
            editSession = SubjectEditSessionManager.openEditSession(tempSubjectId, userAuthority, null);
            FineSubjectVO tempSubject = conversationSessionSubjectService.createTempSubject(userAuthority, tempSubjectId);
            List<BIBusinessModelIndexBean> modelIndexBeans = dcManageService.addDcDimensionAndMetricToSubject(tempSubject.getId(), userAuthority);

            // Collectors.toMap throws IllegalStateException on duplicate transfer names, failing
            // the build; buildAnalysisEntityBean looks models up here by model name.
            Map<String, String> modelNameIdMap = modelIndexBeans.stream()
                    .collect(Collectors.toMap(BIBusinessModelIndexBean::getTransferName, BIBusinessModelIndexBean::getId));
            RelationInfoRequestBean relationInfoRequestBean = new RelationInfoRequestBean();
            List<RelationInfoAnalysisEntityBean> entityBeans = buildAnalysisEntityBean(modelNameIdMap);
            relationInfoRequestBean.setEntityBeans(entityBeans);
            relationInfoRequestBean.setParameters(Collections.emptyList());
            relationInfoRequestBean.setSubjectId(tempSubject.getId());
            Map<String, DCFieldRelation> result = new HashMap<>();
            FineDashBoardService serviceBean = StableManager.getContext().getServiceBean(FineDashBoardService.class);
            // requireNonNull turns a missing dashboard service into a NullPointerException; the
            // query runs with constructAdminAuthority, not the session's userAuthority.
            RelationInfoResponseBean relationInfo = Objects.requireNonNull(serviceBean)
                    .getRelationInfo(relationInfoRequestBean, UserAuthorityUtil.constructAdminAuthority());
            SubjectEditSessionManager.closeEditSession(editSession, userAuthority.getUserId(),userAuthority);
            // Clearing the reference stops the catch block from closing the same session a second
            // time if decoding the response fails.
            editSession = null;
            Map<Integer, String> codeMap = relationInfo.getCodeMap();
            // relationMap holds integer codes for a field and its related fields. codeMap turns
            // each code into an id of the form built by ServiceFieldIdUtils.createFineFieldId,
            // which is decoded back to a schema field id.
            for (Map.Entry<Integer, List<Integer>> entry : relationInfo.getRelationMap().entrySet()) {
                String decodeFieldId = ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(codeMap.get(entry.getKey()));
                List<String> relatedFieldIds = entry.getValue().stream()
                        .map(codeMap::get)
                        .map(ServiceFieldIdUtils::getDecodeFieldNameFromFineFieldId)
                        .collect(Collectors.toList());

                RelatedFieldInfo fieldInfo = getFieldInfo(decodeFieldId);
                if (fieldInfo != null) {
                    // get() cannot fail here, because getFieldInfo returned non-null only when
                    // this same lookup was present.
                    TableFieldDataBean fieldDataBean = schemaBean.findFieldDataBeanByFieldId(decodeFieldId).get();
                    // Related ids the schema cannot resolve are dropped rather than failing the
                    // build.
                    DCFieldRelation fieldRelation = new DCFieldRelation(
                            decodeFieldId,
                            fieldInfo.getFieldName(),
                            fieldInfo.getModelId(),
                            fieldDataBean.getFieldType(),
                            relatedFieldIds.stream()
                                    .map(this::getFieldInfo)
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toList())
                    );
                    // If two codes decode to the same field id, the later entry replaces the
                    // earlier one.
                    result.put(decodeFieldId, fieldRelation);
                }
            }
            return result;
        } catch (Exception e) {
            // On any failure a still-open session is closed, a close failure is kept as a
            // suppressed exception, and the original is rethrown wrapped, so no partial map is
            // returned.
            if (editSession != null) {
                try {
                    SubjectEditSessionManager.closeEditSession(editSession, userAuthority.getUserId(), userAuthority);
                } catch (Exception closeException) {
                    e.addSuppressed(closeException);
                }
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null unless the schema has both the field data and a model holding the field; the
     * name comes from the field data's underlying field.
     */
    private RelatedFieldInfo getFieldInfo(String fieldId){
        Optional<TableFieldDataBean> fieldDataBeanOpt = schemaBean.findFieldDataBeanByFieldId(fieldId);
        Optional<String> modelIdOpt = schemaBean.locateFieldInModel(Collections.singletonList(fieldId));

        if (fieldDataBeanOpt.isPresent() && modelIdOpt.isPresent()) {
            TableFieldDataBean tableFieldDataBean = fieldDataBeanOpt.get();
            String fieldName = tableFieldDataBean.getFieldData().getField().getName();
            String modelId = modelIdOpt.get();
            return new RelatedFieldInfo(modelId,fieldId,fieldName);
        }
        return null;
    }

    private List<RelationInfoAnalysisEntityBean> buildAnalysisEntityBean(Map<String, String> modelNameIdMap) {
        List<RelationInfoAnalysisEntityBean> entityBeans = new ArrayList<>();
        List<SubjectModelSchemaBean> modelBeans = schemaBean.getModels();
        // One entity per schema model, with its id looked up by model name; a name missing from
        // modelNameIdMap passes null as modelId to the entity and every field bean.
        for (SubjectModelSchemaBean model : modelBeans) {
            String modelId = modelNameIdMap.get(model.getModelName());
            List<RelationInfoAnalysisFieldBean> analysisIndexBeans = new ArrayList<>();
            List<RelationInfoAnalysisFieldBean> analysisDimensionBeans = new ArrayList<>();
            // Only the first table of each model is read, so a model without tables throws
            // IndexOutOfBoundsException. Dimension and Date fields go to the dimension list;
            // Metric and any other type go to the index list.
            for (TableFieldDataBean field : model.getTables().get(0).getFields()) {
                if (field.getFieldType() == FieldType.Dimension || field.getFieldType() == FieldType.Date) {
                    analysisDimensionBeans.add(buildAnalysisFieldBean(field, modelId));
                } else {
                    analysisIndexBeans.add(buildAnalysisFieldBean(field, modelId));
                }
            }

            RelationInfoAnalysisEntityBean entityBean = new RelationInfoAnalysisEntityBean();
            entityBean.setEntityId(modelId);
            // The entity takes the engine type of its first metric bean, or of its first dimension
            // bean if it has no metrics, so a model with no fields throws here.
            entityBean.setEngineType(analysisIndexBeans.isEmpty() ? analysisDimensionBeans.get(0).getEngineType() : analysisIndexBeans.get(0).getEngineType());
            entityBean.setAnalysisIndexBeans(analysisIndexBeans);
            entityBean.setAnalysisDimensionBeans(analysisDimensionBeans);
            entityBean.setEntityDomainType(0);
            entityBeans.add(entityBean);
        }
        return entityBeans;
    }

    private RelationInfoAnalysisFieldBean buildAnalysisFieldBean(TableFieldDataBean field, String modelId) {
        String fieldId = field.getFieldData().getField().getId();
        RelationInfoAnalysisFieldBean analysisFieldBean = new RelationInfoAnalysisFieldBean();
        analysisFieldBean.setType(getDCFieldType(field.getFieldData().getField().getType(), field.getFieldType()));
        // Model id and field id are combined here so that build can decode the field id back from
        // the relation response.
        analysisFieldBean.setId(ServiceFieldIdUtils.createFineFieldId(modelId, fieldId));
        analysisFieldBean.setSimpleField(true);
        analysisFieldBean.setFormula("");
        analysisFieldBean.setBiBusinessModels(Collections.singleton(modelId));
        analysisFieldBean.setTableNames(Collections.emptySet());
        // Metric fields read their engine tag from the index cell and every other type from the
        // dimension cell; getEngineType then turns the tag into 1 or 2.
        analysisFieldBean.setEngineType(field.getFieldType() == FieldType.Metric ? getEngineType(getIndexEngineType(fieldId)) : getEngineType(getDimensionEngineType(fieldId)));
        return analysisFieldBean;
    }

    private String getDimensionEngineType(String dimensionId) {
        // An absent engine tag and a checked FineEngineException both become RuntimeException,
        // which ends build.
        try {
            return CellManager.getCell().dimensionCell().getEngineType(dimensionId).map(EngineCellTagVO::getValue)
                    .orElseThrow(() -> new RuntimeException("Get dc engine type error"));
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as getDimensionEngineType, but queried on the index cell.
     */
    private String getIndexEngineType(String indexId) {
        try {
            return CellManager.getCell().indexCell().getEngineType(indexId).map(EngineCellTagVO::getValue)
                    .orElseThrow(() -> new RuntimeException("Get dc engine type error"));
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    // 将字段的数据类型映射为 DC 分析字段类型
    private static int getDCFieldType(int type, FieldType fieldType) {
        // Type 32 gives 109 for a Dimension field and 111 for Metric or Date; each other listed
        // type ignores fieldType, and an unlisted type throws IllegalArgumentException, failing
        // the whole build.
        switch (type) {
            case 16:
                return 108;
            case 32:
                return fieldType == FieldType.Dimension ? 109 : 111;
            case 48:
                return 110;
            case 98:
                return 116;
            case 100:
                return 113;
            case 101:
                return 115;
            default:
                throw new IllegalArgumentException("Unsupported field type: " + type);
        }
    }

    private static int getEngineType(String type) {
        // Only "direct" (1) and "spider" (2) are accepted; Objects.equals lets a null tag fall
        // through to the IllegalArgumentException.
        if (Objects.equals(type, "direct")) {
            return 1;
        } else if(Objects.equals(type, "spider")){
            return 2;
        }else {
            throw new IllegalArgumentException("Unsupported engine type: " + type);
        }
    }
}
