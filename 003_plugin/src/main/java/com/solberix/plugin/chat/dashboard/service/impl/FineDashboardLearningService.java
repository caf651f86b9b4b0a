/*
 * Keeps the dashboard learning stores in step with published subject entities. Each entity id is
 * resolved to its publish info and expanded into one learning resource per published report and
 * widget, which the transformer turns into meta info for three stores: the subject resource meta
 * repository, the vector storage and the meta index storage. relearn replaces store contents from
 * the given ids, learn appends to them, and erase deletes by published report and widget ids.
 * Vector result ids are reused as meta index ids, so both stores are keyed alike.
 */
package com.solberix.plugin.chat.dashboard.service.impl;

import com.solberix.plugin.chat.dashboard.api.DashboardLearningModule;
import com.solberix.plugin.chat.dashboard.api.learning.DashboardVectorizer;
import com.solberix.plugin.chat.dashboard.api.learning.vector.DashboardVectorResult;
import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.plugin.chat.dashboard.bean.LearningResourceBean;
import com.solberix.plugin.chat.dashboard.bi.helper.PublishInfoHelper;
import com.solberix.plugin.chat.dashboard.es.cut.ESQueryCutModule;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.ESEntity;
import com.solberix.plugin.chat.dashboard.es.repo.ESMetaIndexDashboardRepository;
import com.solberix.plugin.chat.dashboard.es.repo.MetaVectorsDashboardRepository;
import com.solberix.plugin.chat.dashboard.es.repo.SubjectResourceMetaInfoRepository;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceType;
import com.solberix.plugin.chat.dashboard.service.DashboardLearningService;
import com.solberix.plugin.chat.dashboard.transformer.MetaInfoTransformer;
import com.solberix.plugin.conversation.bean.preload.SemanticTagBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.DataCenterDashboardEsNotReadyException;
import com.solberix.plugin.conversation.repository.TagRepo;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.CollectionUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineDashboardLearningService implements DashboardLearningService {
    /**
     * All collaborators are resolved once from ConversationContext at construction; the vectorizer
     * and the two ES stores are instead fetched from the learning module on each call.
     */
    private final MetaInfoTransformer metaInfoTransformer = ConversationContext.getBean(MetaInfoTransformer.class);
    private final DashboardLearningModule dashboardLearningModule = ConversationContext.getBean(DashboardLearningModule.class);
    private final TagRepo tagRepo = ConversationContext.getBean(TagRepo.class);
    private final SubjectResourceMetaInfoRepository subjectResourceMetaInfoRepository = ConversationContext.getBean(SubjectResourceMetaInfoRepository.class);
    private final ESQueryCutModule esQueryCutModule = ConversationContext.getBean(ESQueryCutModule.class);
    
    
    /**
     * Creates the subject meta index, the vector index and the meta index when absent, then checks
     * the query-cut module; the first failure stops the sequence and surfaces as
     * DataCenterDashboardEsNotReadyException.
     */
    @Override
    public void checkReady() {
        try {
            this.subjectResourceMetaInfoRepository.createIndexIfNotExists();
            this.dashboardLearningModule.dashboardVectorsStorage().createIndexIfNotExists();
            this.dashboardLearningModule.dashboardMetaStorage().createIndexIfNotExists();
            this.esQueryCutModule.checkReady();
        } catch (Exception e) {
            throw new DataCenterDashboardEsNotReadyException(e);
        }
    }
    
    /**
     * Full rebuild for the given entity ids. When they resolve to no meta info at all, it returns
     * before touching any store, so an empty or unpublished list never clears existing data.
     * Otherwise the subject meta index is dropped and refilled first, then the vector and meta
     * stores receive the new sets through replaceAll.
     */
    @Override
    public void relearn(List<String> entityIds) {
        DashboardVectorizer dashboardVectorizer = dashboardLearningModule.dashboardVectorizer();
        MetaVectorsDashboardRepository metaVectorsDashboardRepository = dashboardLearningModule.dashboardVectorsStorage();
        ESMetaIndexDashboardRepository metaIndexDashboardRepository = dashboardLearningModule.dashboardMetaStorage();
        
        List<SubjectResourceMetaInfo> learningSubjectResourceMetaInfos = getSubjectResourceMetaInfos(entityIds);
        
        if (CollectionUtils.isEmpty(learningSubjectResourceMetaInfos)) {
            return;
        }
        
        // 先替换所有元信息
        replaceAllMetaInfos(learningSubjectResourceMetaInfos);
        
        // 添加学习资源向量
        List<DashboardVectorResult> dashboardVectorResults = dashboardVectorizer.vectorize(learningSubjectResourceMetaInfos);
        // Embeddings and ids come from the same result list in the same order, so position i in
        // each refers to one vector result.
        List<Float[]> vectors = dashboardVectorResults.stream().map(DashboardVectorResult::getEmbedding).collect(Collectors.toList());
        List<String> ids = dashboardVectorResults.stream().map(DashboardVectorResult::getId).collect(Collectors.toList());
        metaVectorsDashboardRepository.replaceAll(vectors, ids);
        
        // 添加学习资源元信息
        List<ESEntity> esEntities = learningSubjectResourceMetaInfos.stream().map(SubjectResourceMetaInfo::toESEntity).collect(Collectors.toList());
        // Entities come from the meta info list while ids come from the vectorizer, and they are
        // paired by position, so the vectorizer must return one result per meta info in input
        // order.
        metaIndexDashboardRepository.replaceAll(esEntities, ids);
    }
    
    /**
     * Incremental counterpart of relearn: nothing is deleted first, each meta info is stored under
     * its own id, and vectors and meta entities are appended. The same empty-input early return
     * and the same positional pairing of ids apply.
     */
    @Override
    public void learn(List<String> newEntityIds) {
        DashboardVectorizer dashboardVectorizer = dashboardLearningModule.dashboardVectorizer();
        MetaVectorsDashboardRepository metaVectorsDashboardRepository = dashboardLearningModule.dashboardVectorsStorage();
        ESMetaIndexDashboardRepository metaIndexDashboardRepository = dashboardLearningModule.dashboardMetaStorage();
        
        List<SubjectResourceMetaInfo> learningSubjectResourceMetaInfos = getSubjectResourceMetaInfos(newEntityIds);
        
        if (CollectionUtils.isEmpty(learningSubjectResourceMetaInfos)) {
            return;
        }
        
        // 添加learningSubjectResourceMetaInfos到subjectResourceMetaInfoRepository
        for (SubjectResourceMetaInfo subjectResourceMetaInfo : learningSubjectResourceMetaInfos) {
            this.subjectResourceMetaInfoRepository.store(subjectResourceMetaInfo, subjectResourceMetaInfo.getId());
        }
        
        // 添加学习资源向量
        List<DashboardVectorResult> dashboardVectorResults = dashboardVectorizer.vectorize(learningSubjectResourceMetaInfos);
        List<Float[]> vectors = dashboardVectorResults.stream().map(DashboardVectorResult::getEmbedding).collect(Collectors.toList());
        List<String> ids = dashboardVectorResults.stream().map(DashboardVectorResult::getId).collect(Collectors.toList());
        metaVectorsDashboardRepository.append(vectors, ids);
        
        // 添加学习资源元信息
        List<ESEntity> esEntities = learningSubjectResourceMetaInfos.stream().map(SubjectResourceMetaInfo::toESEntity).collect(Collectors.toList());
        metaIndexDashboardRepository.append(esEntities, ids);
    }
    
    /**
     * Entity ids without publish info are skipped; for the rest, every published report id and
     * widget id is deleted from the subject meta repository, then the meta index, then the vector
     * store. An input that resolves to nothing still calls each delete with an empty list.
     */
    @Override
    public void erase(List<String> toDeleteEntityIds) {
        MetaVectorsDashboardRepository metaVectorsDashboardRepository = dashboardLearningModule.dashboardVectorsStorage();
        ESMetaIndexDashboardRepository metaIndexDashboardRepository = dashboardLearningModule.dashboardMetaStorage();
        
        // 查询待删除的
        List<String> toDeleteMetaIds = toDeleteEntityIds.parallelStream()
                .map(PublishInfoHelper::getPublishSubjectInfo)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(biPublishInfoBean -> Stream.concat(biPublishInfoBean.getPublishReportIds().stream(), biPublishInfoBean.getPublishWidgetIds().stream()))
                .collect(Collectors.toList());
        
        // 执行删除
        this.subjectResourceMetaInfoRepository.delete(toDeleteMetaIds);
        metaIndexDashboardRepository.delete(toDeleteMetaIds);
        metaVectorsDashboardRepository.delete(toDeleteMetaIds);
    }
    
    
    /**
     * Two steps: expand entity ids into learning resources, then hand the whole list to the
     * transformer in one call.
     */
    @NotNull
    private List<SubjectResourceMetaInfo> getSubjectResourceMetaInfos(List<String> entityIds) {
        // 过滤掉为空的
        List<LearningResourceBean> learningResourceBeans = getLearningResourceBeans(entityIds);
        // 转换成元信息
        return this.metaInfoTransformer.transform(learningResourceBeans);
    }
    
    /**
     * Resolves publish info in a parallel stream, so PublishInfoHelper and tag lookups run
     * concurrently; the source list is ordered, so the collected result keeps input order.
     * Example: for ids [a, b] where a has no publish info, only b's resources are returned.
     */
    @NotNull
    private List<LearningResourceBean> getLearningResourceBeans(List<String> entityIds) {
        return entityIds.parallelStream()
                .map(PublishInfoHelper::getPublishSubjectInfo)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(biPublishInfoBean -> getLearningResourceBeans(biPublishInfoBean).stream())
                .collect(Collectors.toList());
    }
    
    /**
     * Deletes the entire subject meta index before storing, so entries for entities outside this
     * list, including ones added by learn, are gone afterwards.
     */
    private void replaceAllMetaInfos(List<SubjectResourceMetaInfo> subjectResourceMetaInfos) {
        // 删除原有元信息索引
        subjectResourceMetaInfoRepository.deleteIndex();
        if (subjectResourceMetaInfos.isEmpty()) {
            subjectResourceMetaInfoRepository.createIndexIfNotExists();
        }
        // 添加subjectResourceMetaInfos到subjectResourceMetaInfoRepository
        for (SubjectResourceMetaInfo subjectResourceMetaInfo : subjectResourceMetaInfos) {
            subjectResourceMetaInfoRepository.store(subjectResourceMetaInfo, subjectResourceMetaInfo.getId());
        }
    }
    
    /**
     * Produces one bean per published report id, typed DASHBOARD, and one per published widget id,
     * typed WIDGET, all sharing entry id, path, subject and display name; widgets come first.
     * Example: 2 reports and 3 widgets give 5 beans, with the widgets at positions 0 to 2.
     */
    @NotNull
    private List<LearningResourceBean> getLearningResourceBeans(BIPublishInfoBean biPublishInfoBean) {
        
        List<String> publishReportIds = biPublishInfoBean.getPublishReportIds();
        String subjectId = biPublishInfoBean.getSubjectId();
        
        // The subject name is looked up once per publish info and shared by all its beans.
        String subjectName = ConversationSubjectUtil.getSubjectNameBySubjectId(subjectId);
        String displayName = biPublishInfoBean.getDisplayName();
        
        // 生成所有报表信息
        List<LearningResourceBean> learningReportBeans = publishReportIds.stream()
                .map(reportId -> getLearningReportBean(biPublishInfoBean.getEntryId(), reportId, biPublishInfoBean.getPathList(), subjectId, subjectName, displayName)).collect(Collectors.toList());
        
        // 生成所有图表信息
        List<String> publishWidgetIds = biPublishInfoBean.getPublishWidgetIds();
        List<LearningResourceBean> learningWidgetBeans = publishWidgetIds.stream()
                .map(widgetId -> getLearningWidgetBean(biPublishInfoBean.getEntryId(), widgetId, SubjectResourceType.WIDGET, biPublishInfoBean.getPathList(), subjectId, subjectName, displayName)).collect(Collectors.toList());
        
        // 结合所有信息
        return Stream.concat(learningWidgetBeans.stream(), learningReportBeans.stream()).collect(Collectors.toList());
    }
    
    /**
     * The third parameter sets the resource type. Tags are fetched by entry id on every call, so
     * all resources of one entry carry the same tag names while the repository is queried once per
     * report and once per widget.
     */
    @NotNull
    private LearningResourceBean getLearningWidgetBean(String entryId, String widgetId, SubjectResourceType widget, List<String> pathList, String subjectId, String subjectName, String displayName) {
        List<SemanticTagBean> semanticTagBeanList = this.tagRepo.getDashboardSemanticTagsByEntryId(entryId);
        List<String> tagNames = semanticTagBeanList.stream().map(SemanticTagBean::getTagName).collect(Collectors.toList());
        return new LearningResourceBean(widgetId, displayName, widget, pathList, subjectId, subjectName,tagNames);
    }
    
    /**
     * A report bean is built exactly like a widget bean, only with the DASHBOARD resource type.
     */
    @NotNull
    private LearningResourceBean getLearningReportBean(String entryId, String reportId , List<String> pathList, String subjectId, String subjectName, String displayName) {
        return getLearningWidgetBean(entryId, reportId, SubjectResourceType.DASHBOARD, pathList, subjectId, subjectName, displayName);
    }
}
