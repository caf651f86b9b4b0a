/*
 * Keeps three dashboard learning stores in step: the subject-resource meta-info repository, plus
 * the vector store and the meta-index store supplied by dashboardLearningModule. Entity ids go
 * through PublishInfoHelper to publish info. Each publish info becomes one learning bean per
 * published widget and per published report, carrying the entry's tag names, and
 * metaInfoTransformer turns the beans into SubjectResourceMetaInfo objects. relearn rebuilds the
 * stores with replace operations, learn appends to them, and erase deletes the published report
 * and widget ids from all three. checkReady creates any missing indexes, checks the query-cut
 * module, and reports any failure as a single exception type.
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
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * mac dashboard index creation
 *
 */
@AutoBind
public class FineDashboardLearningService implements DashboardLearningService {

    /**
     * These collaborators are looked up once from ConversationContext in the constructor. The
     * class keeps no other state, so calls share only the backing stores.
     */
    private final MetaInfoTransformer metaInfoTransformer;
    private final DashboardLearningModule dashboardLearningModule;
    private final TagRepo tagRepo;
    private final SubjectResourceMetaInfoRepository subjectResourceMetaInfoRepository;
    private final ESQueryCutModule esQueryCutModule;

    public FineDashboardLearningService() {
        this.metaInfoTransformer = ConversationContext.getBean(MetaInfoTransformer.class);
        this.dashboardLearningModule = ConversationContext.getBean(DashboardLearningModule.class);
        this.tagRepo = ConversationContext.getBean(TagRepo.class);
        this.subjectResourceMetaInfoRepository = ConversationContext.getBean(SubjectResourceMetaInfoRepository.class);
        this.esQueryCutModule = ConversationContext.getBean(ESQueryCutModule.class);
    }

    /**
     * The steps run in order: meta-info index, vector index, meta index, then the query-cut check.
     * The first exception stops the rest and is wrapped in DataCenterDashboardEsNotReadyException,
     * so callers catch one type whatever the cause.
     */
    @Override
    public void checkReady() {
        try {
            subjectResourceMetaInfoRepository.createIndexIfNotExists();
            dashboardLearningModule.dashboardVectorsStorage().createIndexIfNotExists();
            dashboardLearningModule.dashboardMetaStorage().createIndexIfNotExists();
            esQueryCutModule.checkReady();
        } catch (Exception e) {
            throw new DataCenterDashboardEsNotReadyException(e);
        }
    }

    /**
     * Each id is resolved on its own, so one bad entity is logged and returned as failed while the
     * others are still learned. Ids with no publish info produce no meta infos and are not
     * reported as failed. Example: for ids [a, b, c] where b throws and c has no publish info, the
     * result is [b] and only a's resources are written.
     */
    @Override
    public List<String> relearn(List<String> entityIds) {
        DashboardVectorizer dashboardVectorizer = dashboardLearningModule.dashboardVectorizer();
        MetaVectorsDashboardRepository metaVectorsDashboardRepository = dashboardLearningModule.dashboardVectorsStorage();
        ESMetaIndexDashboardRepository metaIndexDashboardRepository = dashboardLearningModule.dashboardMetaStorage();
        final List<SubjectResourceMetaInfo> learningSubjectResourceMetaInfos = new ArrayList<>();
        final List<String> failedEntityIds = new ArrayList<>();
        for (String entityId : CollectionUtils.ensureNotNull(entityIds)) {
            try {
                learningSubjectResourceMetaInfos.addAll(getSubjectResourceMetaInfos(Collections.singletonList(entityId)));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[relearn] build dashboard meta failed, entryId=" + entityId, e);
                failedEntityIds.add(entityId);
            }
        }
        // With nothing to learn, the method returns before any store is touched, so the existing
        // learned data is kept rather than wiped.
        if (CollectionUtils.isEmpty(learningSubjectResourceMetaInfos)) {
            return failedEntityIds;
        }
        // Replaces the whole meta-info index with only this run's entries, so resources of
        // entities not passed in are dropped from it.
        replaceAllMetaInfos(learningSubjectResourceMetaInfos);
        List<DashboardVectorResult> dashboardVectorResults = dashboardVectorizer.vectorize(learningSubjectResourceMetaInfos);
        List<Float[]> vectors = dashboardVectorResults.stream().map(DashboardVectorResult::getEmbedding).collect(Collectors.toList());
        List<String> ids = dashboardVectorResults.stream().map(DashboardVectorResult::getId).collect(Collectors.toList());
        metaVectorsDashboardRepository.replaceAll(vectors, ids);
        // Embeddings and ids come from the same result list, so vectors.get(i) belongs to
        // ids.get(i). The ES entities, however, follow the order of
        // learningSubjectResourceMetaInfos and are paired with ids by position, so both lists must
        // match in count and order.
        List<ESEntity> esEntities = learningSubjectResourceMetaInfos.stream()
                .map(SubjectResourceMetaInfo::toESEntity)
                .collect(Collectors.toList());
        metaIndexDashboardRepository.replaceAll(esEntities, ids);
        return failedEntityIds;
    }

    /**
     * Unlike relearn, there is no per-entity error handling: any failure while resolving, storing
     * or vectorizing propagates to the caller. A null list throws NullPointerException from
     * parallelStream, and an empty result returns before any write.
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
        // Meta infos are stored one by one under their own ids before vectorizing, so the
        // meta-info repository is already written if vectorization then fails.
        for (SubjectResourceMetaInfo subjectResourceMetaInfo : learningSubjectResourceMetaInfos) {
            subjectResourceMetaInfoRepository.store(subjectResourceMetaInfo, subjectResourceMetaInfo.getId());
        }
        List<DashboardVectorResult> dashboardVectorResults = dashboardVectorizer.vectorize(learningSubjectResourceMetaInfos);
        List<Float[]> vectors = dashboardVectorResults.stream().map(DashboardVectorResult::getEmbedding).collect(Collectors.toList());
        List<String> ids = dashboardVectorResults.stream().map(DashboardVectorResult::getId).collect(Collectors.toList());
        // append adds to the existing vectors and index entries instead of replacing them, which
        // is what separates learn from relearn.
        metaVectorsDashboardRepository.append(vectors, ids);
        List<ESEntity> esEntities = learningSubjectResourceMetaInfos.stream()
                .map(SubjectResourceMetaInfo::toESEntity)
                .collect(Collectors.toList());
        metaIndexDashboardRepository.append(esEntities, ids);

    }

    /**
     * The ids removed are the published report and widget ids of each entity, not the entity ids
     * themselves, and entities without publish info add nothing. The same list is deleted from the
     * meta-info repository, the meta index and the vector store, in that order.
     */
    @Override
    public void erase(List<String> toDeleteEntityIds) {
        MetaVectorsDashboardRepository metaVectorsDashboardRepository = dashboardLearningModule.dashboardVectorsStorage();
        ESMetaIndexDashboardRepository metaIndexDashboardRepository = dashboardLearningModule.dashboardMetaStorage();
        List<String> toDeleteMetaIds = toDeleteEntityIds.parallelStream()
                .map(PublishInfoHelper::getPublishSubjectInfo)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(biPublishInfoBean -> Stream.concat(
                        biPublishInfoBean.getPublishReportIds().stream(),
                        biPublishInfoBean.getPublishWidgetIds().stream()))
                .collect(Collectors.toList());
        subjectResourceMetaInfoRepository.delete(toDeleteMetaIds);
        metaIndexDashboardRepository.delete(toDeleteMetaIds);
        metaVectorsDashboardRepository.delete(toDeleteMetaIds);
    }

    /**
     * Resolves all the given ids in one batch and transforms the beans together. relearn calls it
     * with a single-id list so that failures stay per entity.
     */
    @NotNull
    protected List<SubjectResourceMetaInfo> getSubjectResourceMetaInfos(List<String> entityIds) {
        List<LearningResourceBean> learningResourceBeans = getLearningResourceBeans(entityIds);
        return metaInfoTransformer.transform(learningResourceBeans);
    }

    @NotNull
    private List<LearningResourceBean> getLearningResourceBeans(List<String> entityIds) {
        // The parallel stream looks up publish info and tags on several threads, but collect keeps
        // encounter order, so the beans follow the order of entityIds.
        return entityIds.parallelStream()
                .map(PublishInfoHelper::getPublishSubjectInfo)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(biPublishInfoBean -> getLearningResourceBeans(biPublishInfoBean).stream())
                .collect(Collectors.toList());
    }

    /**
     * Deletes the whole index first, then stores each entry under its id. For an empty list the
     * index is recreated explicitly so it still exists afterwards; relearn never passes an empty
     * list because of its earlier return.
     */
    private void replaceAllMetaInfos(List<SubjectResourceMetaInfo> subjectResourceMetaInfos) {
        subjectResourceMetaInfoRepository.deleteIndex();
        if (subjectResourceMetaInfos.isEmpty()) {
            // 确保index存在，保持一致性
            subjectResourceMetaInfoRepository.createIndexIfNotExists();
        }
        for (SubjectResourceMetaInfo subjectResourceMetaInfo : subjectResourceMetaInfos) {
            subjectResourceMetaInfoRepository.store(subjectResourceMetaInfo, subjectResourceMetaInfo.getId());
        }
    }

    /**
     * Widgets come first, then reports. Example: a publish info with reports [R1, R2] and widgets
     * [W1, W2, W3] yields five beans in the order W1, W2, W3, R1, R2, all sharing the entry's path
     * list, subject id, subject name and display name. The subject name is looked up once per
     * publish info.
     */
    @NotNull
    private List<LearningResourceBean> getLearningResourceBeans(BIPublishInfoBean biPublishInfoBean) {
        List<String> publishReportIds = biPublishInfoBean.getPublishReportIds();
        String subjectId = biPublishInfoBean.getSubjectId();
        String subjectName = ConversationSubjectUtil.getSubjectNameBySubjectId(subjectId);
        String displayName = biPublishInfoBean.getDisplayName();
        List<LearningResourceBean> learningReportBeans = publishReportIds.stream().map(reportId -> getLearningReportBean(biPublishInfoBean.getEntryId(), reportId, biPublishInfoBean.getPathList(), subjectId, subjectName, displayName)).collect(Collectors.toList());
        List<String> publishWidgetIds = biPublishInfoBean.getPublishWidgetIds();
        List<LearningResourceBean> learningWidgetBeans = publishWidgetIds.stream().map(widgetId -> getLearningWidgetBean(biPublishInfoBean.getEntryId(), widgetId, SubjectResourceType.WIDGET, biPublishInfoBean.getPathList(), subjectId, subjectName, displayName)).collect(Collectors.toList());
        return Stream.concat(learningWidgetBeans.stream(), learningReportBeans.stream()).collect(Collectors.toList());
    }

    /**
     * Builds the bean for one resource with the given type. Tags are fetched by entryId on each
     * call, so an entry with five resources queries tagRepo five times for the same tags.
     */
    @NotNull
    private LearningResourceBean getLearningWidgetBean(String entryId, String widgetId, SubjectResourceType widget,
                                                       List<String> pathList, String subjectId, String subjectName,
                                                       String displayName) {
        List<SemanticTagBean> semanticTagBeanList = tagRepo.getDashboardSemanticTagsByEntryId(entryId);
        List<String> tagNames = semanticTagBeanList.stream().map(SemanticTagBean::getTagName).collect(Collectors.toList());
        return new LearningResourceBean(widgetId, displayName, widget, pathList, subjectId, subjectName, tagNames);
    }

    /**
     * Reports use the same construction as widgets, with type DASHBOARD instead of WIDGET.
     */
    @NotNull
    private LearningResourceBean getLearningReportBean(String entryId, String reportId, List<String> pathList, String subjectId, String subjectName, String displayName) {
        return getLearningWidgetBean(entryId, reportId, SubjectResourceType.DASHBOARD, pathList, subjectId, subjectName, displayName);
    }
}
