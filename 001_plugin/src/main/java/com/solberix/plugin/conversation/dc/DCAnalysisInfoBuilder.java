/*
 * Builds field relations for a subject schema by asking the dashboard relation service which
 * fields relate to which. build() opens an edit session as an admin user on a fresh temporary
 * subject and adds DC dimensions and metrics to it. It then sends one request entity per schema
 * model, listing that model's first-table fields as dimensions or indexes with a DC field type and
 * engine type. The integer codes in the response are mapped back to field ids. Each key the schema
 * can place becomes a DCFieldRelation keyed by its id, with its related fields resolved through
 * getFieldInfo.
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
import com.solberix.plugin.conversation.bean.dc.relation.DCFieldRelation;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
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

/**
 * Each build call creates its own temporary subject and edit session, so an instance holds only
 * the schema and two services.
 */
public class DCAnalysisInfoBuilder {
    /**
     * The same schema shapes the request (models and fields sent) and filters the response, so
     * only ids this schema can place end up in the result.
     */
    private final SubjectSchemaBean schemaBean;
    /**
     * Both services are looked up from ConversationContext when the instance is created, so the
     * context must already be set up before construction.
     */
    protected final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);

    /**
     * 构造函数，初始化DCAnalysisInfoBuilder实例。
     *
     * @param schemaBean 主题的schema对象，用于描述主题下模型的结构
     */
    public DCAnalysisInfoBuilder(SubjectSchemaBean schemaBean) {
        this.schemaBean = schemaBean; // 将传入的schemaBean赋值给类的schemaBean属性
    }

    public Map<String, DCFieldRelation> build() {
        try {
            // A random UUID gives each build call a distinct temporary subject id.
            String tempSubjectId = "QA_TEMP_" + RandomUtils.getUUID();

            // Without any admin user, build fails; otherwise the first admin in the list is used
            // for the session, the temporary subject and the DC fields.
            List<String> adminUserList = UserService.getInstance().getAdminUserIdList();
            if (CollectionUtils.isEmpty(adminUserList)) {
                throw new RuntimeException("Failed to construct admin user authority, build dc analysis info failed");
            }
            UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(adminUserList.get(0));

            // The session is opened before the temporary subject is created, and the finally block
            // closes it whether the relation lookup succeeds or throws.
            EditSession editSession = SubjectEditSessionManager.openEditSession(tempSubjectId, userAuthority, null);
            try {
            FineSubjectVO tempSubject = conversationSessionSubjectService.createTempSubject(userAuthority, tempSubjectId);
            List<BIBusinessModelIndexBean> modelIndexBeanList = dcManageService.addDcDimensionAndMetricToSubject(tempSubject.getId(), userAuthority);
            // Maps each model's transfer name to its id so buildAnalysisEntityBean can find models
            // by schema model name; Collectors.toMap throws IllegalStateException if two models
            // share a transfer name.
            Map<String, String> modelNameIdMap = modelIndexBeanList.stream().collect(Collectors.toMap(BIBusinessModelIndexBean::getTransferName, BIBusinessModelIndexBean::getId));

            RelationInfoRequestBean relationInfoRequestBean = new RelationInfoRequestBean();
            List<RelationInfoAnalysisEntityBean> relationInfoAnalysisEntityBeans = buildAnalysisEntityBean(modelNameIdMap);
            relationInfoRequestBean.setEntityBeans(relationInfoAnalysisEntityBeans);
            relationInfoRequestBean.setParameters(Collections.emptyList());
            relationInfoRequestBean.setSubjectId(tempSubject.getId());

            Map<String, DCFieldRelation> dcFieldRelations = new HashMap<>();
            FineDashBoardService serviceBean = (FineDashBoardService) StableManager.getContext().getServiceBean(FineDashBoardService.class);
            // The relation request runs with constructAdminAuthority rather than the session user.
            // requireNonNull throws NullPointerException when no FineDashBoardService bean is
            // registered, and the outer catch wraps that exception.
            RelationInfoResponseBean res = Objects.requireNonNull(serviceBean).getRelationInfo(relationInfoRequestBean, UserAuthorityUtil.constructAdminAuthority());
            Map<Integer, String> codeMap = res.getCodeMap();
            // relationMap holds codeMap codes: each key is a field and its value lists the codes
            // of its related fields. Both are turned into fine field ids through codeMap and then
            // decoded to plain field ids before schema lookup.
            for (Map.Entry<Integer, List<Integer>> entry : res.getRelationMap().entrySet()) {
                String dimensionId = ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(codeMap.get(entry.getKey()));
                List<String> relatedFieldIds = entry.getValue().stream().map(codeMap::get).map(ServiceFieldIdUtils::getDecodeFieldNameFromFineFieldId).collect(Collectors.toList());
                RelatedFieldInfo tableFieldInfo = getFieldInfo(dimensionId);
                // Keys the schema cannot place are skipped, and related ids without info are
                // filtered out, so a relation can end up with an empty related list.
                if (tableFieldInfo != null) {
                    // get() cannot fail here, because a non-null getFieldInfo result means field
                    // data was already found for this same id.
                    TableFieldDataBean currentFieldData = schemaBean.findFieldDataBeanByFieldId(dimensionId).get();
                    DCFieldRelation relation = new DCFieldRelation(dimensionId, tableFieldInfo.getFieldName(), tableFieldInfo.getModelId(), currentFieldData.getFieldType(), relatedFieldIds.stream()
                            .map(this::getFieldInfo).filter(Objects::nonNull).collect(Collectors.toList()));
                    dcFieldRelations.put(dimensionId, relation);
                }
            }
            return dcFieldRelations;
            } finally {
                SubjectEditSessionManager.closeEditSession(editSession, userAuthority.getUserId(), userAuthority);
            }
        } catch (Exception e) {
            // Every exception, runtime ones included, is rethrown wrapped in a new
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private RelatedFieldInfo getFieldInfo(String fieldId) {
        Optional<TableFieldDataBean> tableFieldDataBean = schemaBean.findFieldDataBeanByFieldId(fieldId);
        // Both the field data and the owning model are required; if either is missing the method
        // returns null, which both callers in build drop.
        Optional<String> modelId = schemaBean.locateFieldInModel(Collections.singletonList(fieldId));
        if (tableFieldDataBean.isPresent() && modelId.isPresent()) {
            TableFieldDataBean fieldData = tableFieldDataBean.get();
            String fieldName = fieldData.getFieldData().getField().getName();
            String tableModelId = modelId.get();
            return new RelatedFieldInfo(tableModelId, fieldId, fieldName);
        }
        return null;
    }

    private List<RelationInfoAnalysisEntityBean> buildAnalysisEntityBean(Map<String, String> modelNameIdMap) {
        List<RelationInfoAnalysisEntityBean> beans = new ArrayList<>();
        // One entity is built per schema model, and its id is looked up by model name in the
        // transfer-name map.
        for (SubjectModelSchemaBean modelSchemaBean : schemaBean.getModels()) {
            String modelId = modelNameIdMap.get(modelSchemaBean.getModelName());
            List<RelationInfoAnalysisFieldBean> analysisIndexBeans = new ArrayList<>();
            List<RelationInfoAnalysisFieldBean> analysisDimensionBeans = new ArrayList<>();
            // Only the model's first table is read, and it is cast to TableSchemaBean.
            for (TableFieldDataBean tableFieldDataBean : ((TableSchemaBean) modelSchemaBean.getTables().get(0)).getFields()) {
                // Dimension and Date fields go to the dimension list; Metric and any other type go
                // to the index list.
                if (tableFieldDataBean.getFieldType() == FieldType.Dimension || tableFieldDataBean.getFieldType() == FieldType.Date) {
                    RelationInfoAnalysisFieldBean analysisFieldBean = buildAnalysisFieldBean(tableFieldDataBean, modelId);
                    analysisDimensionBeans.add(analysisFieldBean);
                } else {
                    RelationInfoAnalysisFieldBean analysisFieldBean = buildAnalysisFieldBean(tableFieldDataBean, modelId);
                    analysisIndexBeans.add(analysisFieldBean);
                }
            }
            RelationInfoAnalysisEntityBean relationInfoAnalysisEntityBean = new RelationInfoAnalysisEntityBean();
            relationInfoAnalysisEntityBean.setEntityId(modelId);
            // The entity takes its engine type from the first index field, else the first
            // dimension field; a first table with no fields makes get(0) throw, which aborts
            // build.
            relationInfoAnalysisEntityBean.setEngineType(analysisIndexBeans.isEmpty() ? analysisDimensionBeans.get(0).getEngineType() : analysisIndexBeans.get(0).getEngineType());
            relationInfoAnalysisEntityBean.setAnalysisIndexBeans(analysisIndexBeans);
            relationInfoAnalysisEntityBean.setAnalysisDimensionBeans(analysisDimensionBeans);
            relationInfoAnalysisEntityBean.setEntityDomainType(0);
            beans.add(relationInfoAnalysisEntityBean);
        }
        return beans;
    }


    private RelationInfoAnalysisFieldBean buildAnalysisFieldBean(TableFieldDataBean dataBean, String modelId) {
        String fieldId = dataBean.getFieldData().getField().getId();
        RelationInfoAnalysisFieldBean analysisFieldBean = new RelationInfoAnalysisFieldBean();
        // getDCFieldType throws for unsupported field types, which aborts the whole build.
        analysisFieldBean.setType(getDCFieldType(dataBean.getFieldData().getField().getType()));
        // The fine field id combines model id and field id; build decodes ids of this form back to
        // plain field ids.
        analysisFieldBean.setId(ServiceFieldIdUtils.createFineFieldId(modelId, fieldId));
        analysisFieldBean.setSimpleField(true);
        analysisFieldBean.setFormula("");
        analysisFieldBean.setBiBusinessModels(Collections.singleton(modelId));
        analysisFieldBean.setTableNames(Collections.emptySet());
        // Metric fields read their engine type from the index cell, and all others, Date included,
        // from the dimension cell; the string is then turned into 1 or 2 by getEngineType.
        analysisFieldBean.setEngineType(dataBean.getFieldType() == FieldType.Metric ? getEngineType(getIndexEngineType(fieldId)) : getEngineType(getDimensionEngineType(fieldId)));
        return analysisFieldBean;
    }

    private String getDimensionEngineType(String dimensionId) {
        try {
            // An empty Optional becomes a RuntimeException, and the checked FineEngineException is
            // wrapped so that callers need no throws clause.
            return CellManager.getCell().dimensionCell().getEngineType(dimensionId).map(EngineCellTagVO::getValue).orElseThrow(() -> new RuntimeException("Get dc engine type error"));
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    private String getIndexEngineType(String indexId) {
        try {
            // Same as the dimension lookup, but it reads the index cell and is used only for
            // Metric fields.
            return CellManager.getCell().indexCell().getEngineType(indexId).map(EngineCellTagVO::getValue).orElseThrow(() -> new RuntimeException("Get dc engine type error"));
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    private static int getDCFieldType(int conversationFieldType) {
        // A fixed code mapping, for example 32 gives 111 and 16 gives 108; six codes are
        // supported, and any other throws IllegalArgumentException.
        switch (conversationFieldType) {
            case 32:
                return 111;
            case 100:
                return 113;
            case 101:
                return 115;
            case 16:
                return 108;
            case 98:
                return 116;
            case 48:
                return 110;
            default:
                throw new IllegalArgumentException("Unsupported field type: " + conversationFieldType);
        }
    }

    private static int getEngineType(String conversationEngineType) {
        // Objects.equals sends a null engine type to the exception branch instead of throwing
        // NullPointerException; "direct" gives 1 and "spider" gives 2.
        if (Objects.equals(conversationEngineType, "direct")) {
            return 1;
        } else if (Objects.equals(conversationEngineType, "spider")) {
            return 2;
        } else {
            throw new IllegalArgumentException("Unsupported engine type: " + conversationEngineType);
        }
    }
}
