/*
 * Finds the dashboards or widgets that answer a chat query and stores the chosen set in the task
 * context under "rerankResult" for later tasks. When the query intention already names entry ids,
 * their metadata is loaded directly and capped at five; otherwise the meta searcher runs, results
 * are cut down to what the user may see, and the reranker picks. Permissions come from the
 * session's preload data: authorized entry ids together with published report and widget ids.
 * Every failure path first sends a FAIL event over the context's SSE emitter and then throws, so a
 * method never goes on past a failure call.
 */
package com.solberix.plugin.chat.dashboard.task.impl.asset;

import com.solberix.base.tuple.Pair;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.SimilarResultDTO;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.api.DashboardSearchingModule;
import com.solberix.plugin.chat.dashboard.api.searching.query.Highlight;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.chat.dashboard.exception.AssetRetrievalAuthException;
import com.solberix.plugin.chat.dashboard.exception.AssetRetrievalNoResultException;
import com.solberix.plugin.chat.dashboard.exception.AssetRetrievalRefuseException;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FieldMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.service.DashboardMetaService;
import com.solberix.plugin.chat.dashboard.session.ChatDashboardSession;
import com.solberix.plugin.chat.dashboard.session.DashboardPreloadData;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.i18n.utils.I18nTemplateUtil;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.StringUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import com.google.common.collect.Streams;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class AssetMatchTask extends AbstractTask {
    /**
     * Both services are looked up from ConversationContext once, when the task is constructed.
     */
    private final DashboardSearchingModule searchingModule = ConversationContext.getBean(DashboardSearchingModule.class);
    private final DashboardMetaService metaService = ConversationContext.getBean(DashboardMetaService.class);

    @Override
    public String getType() {
        return "MATCH";
    }

    @Override
    public void realExecute(TaskContext context) throws Exception {
        // The intention must already be in the context under "queryIntention"; without it the task
        // fails with the no-asset message.
        Optional<QueryIntention> queryIntentionOptional = context.getContextValue("queryIntention");
        if (queryIntentionOptional.isPresent()) {
            QueryIntention queryIntention = queryIntentionOptional.get();
            // Sends a progress message with published report and widget counts before any matching
            // starts.
            showAssetInfo(context);

            // Ids the intention names explicitly skip the search and rerank steps altogether.
            if (CollectionUtils.isNotEmpty(queryIntention.getMatchEntryIds())) {
                RerankResult rerankResult = getMatchResult(queryIntention.getMatchEntryIds(), context);
                context.putContextValue("rerankResult", rerankResult);
            } else {
                RerankResult rerankResult = searchResult(queryIntention, context);
                context.putContextValue("rerankResult", rerankResult);
            }
        } else {
            FineLoggerFactory.getLogger().error("[AssetMatchTask]queryIntention is empty");
            failWithEmptyResult(context);
        }
    }

    @NotNull
    private RerankResult searchResult(QueryIntention queryIntention, TaskContext context) throws IOException {
        QueryMetaResult search = searchingModule.getMetaSearcher().search(queryIntention);

        // failWithEmptyResult throws, so the id mapping below never runs on an empty result list.
        if (CollectionUtils.isEmpty(search.getQueryResults())) {
            failWithEmptyResult(context);
        }

        // These ids are logged before the permission filter so they can be compared with the
        // filtered list logged after it.
        List<String> resourceIds = search.getQueryResults().stream()
                .map(QueryMetaResult.QueryResult::getMeta)
                .map(SubjectResourceMetaInfo::getId).collect(Collectors.toList());
        List<List<Highlight>> highlightInfos = search.getQueryResults().stream().map(QueryMetaResult.QueryResult::getHighlights).collect(Collectors.toList());
        FineLoggerFactory.getLogger().info("[AssetMatchTask] query: {}, es search result ids: {}, highlight infos: {}", queryIntention.getQuery(), resourceIds, highlightInfos);

        // Removes unauthorized hits from the search result's own list in place, so the reranker
        // sees only the remaining hits and that list must be modifiable.
        filterAndRemoveNoAuthResult(search, context);

        List<String> filteredResourceIds = search.getQueryResults().stream()
                .map(QueryMetaResult.QueryResult::getMeta)
                .map(SubjectResourceMetaInfo::getId).collect(Collectors.toList());
        FineLoggerFactory.getLogger().info("[AssetMatchTask] query: {}, filtered es search result ids: {}", queryIntention.getQuery(), filteredResourceIds);

        // Hits that existed before filtering but are all gone now mean a permission failure rather
        // than an empty search.
        if (CollectionUtils.isEmpty(search.getQueryResults())) {
            failWithAuth(context);
        }

        ChatDashboardSession session = (ChatDashboardSession) context.getSession();
        RerankResult rerank = searchingModule.getReranker().rerank(search, session.getUserProfile(), queryIntention);

        if (CollectionUtils.isNotEmpty(rerank.getSelected())) {
            rerank.getSelected().forEach(selectedResult ->
                    FineLoggerFactory.getLogger().info("[AssetMatchTask] ai rerank dashboard id: {}, dashboard type: {}, dashboard name: {}, highlight widget ids: {}",
                    selectedResult.getDashboard().getId(),
                    selectedResult.getDashboard().getResourceType(),
                    selectedResult.getDashboard().getName(),
                    selectedResult.getWidgetIds())
            );
        }

        // With nothing selected, near matches become suggestions sent to the client; with no near
        // matches either, the reply quotes a sample title and field.
        if (CollectionUtils.isEmpty(rerank.getSelected())) {
            if (CollectionUtils.isNotEmpty(rerank.getSimilar())) {
                failWithSimilarResult(context, rerank);
            } else {
                failWithRefuseRecognize(context);
            }
        }
        return rerank;
    }

    private void failWithRefuseRecognize(TaskContext context) throws IOException {
        Pair<String, String> titleAndField = getMetaTitleAndFieldNameExample(context);
        // When no authorized resource offers both a name and a field name, the example sentence
        // cannot be filled, so the plain no-asset reply is sent.
        if (titleAndField == null) {
            failWithEmptyResult(context);
            return;
        }
        String text = I18nTemplateUtil.render(getLocalTextByDefault("Fine-Plugin-ChatBI_Asset_Retrieval_Refuse_Recognize"), titleAndField.getFirst(), titleAndField.getSecond());

        context.getSseEmitter().send(SseEmitter.event()
                .id(UUID.randomUUID().toString())
                .data(buildTaskDataResponse(context.getQueryId(), TaskStatus.FAIL, RetrievalResponseDTO.buildStringData(text))));
        throw new AssetRetrievalRefuseException(text);
    }

    /**
     * Returns the first resource with a non-empty name paired with the first non-empty field name
     * among its chart widgets, or null. Resources follow the order of the authorized entry id set,
     * and unnamed resources are skipped even when they have fields.
     */
    private Pair<String, String> getMetaTitleAndFieldNameExample(TaskContext context) {
        DashboardPreloadData preloadData = ((ChatDashboardSession) context.getSession()).getDashboardPreloadData();

        List<SubjectResourceMetaInfo> subjectResourceMetaInfos = preloadData.getAuthorizedEntryIds().stream()
                .map(metaService::getMetaInfoListByEntryId)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        for (SubjectResourceMetaInfo subjectResourceMetaInfo : subjectResourceMetaInfos) {
            String name = subjectResourceMetaInfo.getName();
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            List<ChartWidgetMetaInfo> chartWidgetInfos = subjectResourceMetaInfo.getChartWidgetInfos();
            for (ChartWidgetMetaInfo chartWidgetMetaInfo : CollectionUtils.ensureNotNull(chartWidgetInfos)) {
                for (FieldMetaInfo fieldMeta : chartWidgetMetaInfo.getFieldMetas()) {
                    if (StringUtils.isNotEmpty(fieldMeta.getFieldName())) {
                        return new Pair<>(name, fieldMeta.getFieldName());
                    }
                }
            }
        }

        return null;
    }

    private void failWithEmptyResult(TaskContext context) throws IOException {
        context.getSseEmitter().send(SseEmitter.event()
                .id(UUID.randomUUID().toString())
                .data(buildTaskDataResponse(context.getQueryId(), TaskStatus.FAIL, RetrievalResponseDTO.buildStringData(getLocalTextByDefault("Fine-Plugin-ChatBI_Asset_Retrieval_No_Asset")))));
        throw new AssetRetrievalNoResultException();
    }

    private void failWithSimilarResult(TaskContext context, RerankResult rerank) throws IOException {
        context.getSseEmitter().send(SseEmitter.event()
                .id(UUID.randomUUID().toString())
                .data(buildTaskDataResponse(context.getQueryId(), TaskStatus.FAIL, RetrievalResponseDTO.buildDataResponse(convertSimilarResult(rerank.getSimilar()), RetrievalResponseDTO.Type.STRING))));
        throw new AssetRetrievalNoResultException();
    }

    private RerankResult getMatchResult(Set<String> matchEntryIds, TaskContext context) throws Exception {
        List<SubjectResourceMetaInfo> collect = matchEntryIds.stream()
                .map(metaService::getMetaInfoListByEntryId)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        RerankResult rerankResult = new RerankResult();

        // Keeps at most five resources in flattened order. For example, three entry ids with two
        // resources each give six, and the last is dropped. The cap applies before the permission
        // filter, so fewer than five may remain.
        List<RerankResult.SelectedResult> results = collect.subList(0, Math.min(collect.size(), 5))
                .stream()
                .map(i -> new RerankResult.SelectedResult(i, Collections.emptyList()))
                .collect(Collectors.toList());

        List<RerankResult.SelectedResult> authResult = filterNoAuthResult(results, context);

        if (authResult.isEmpty()) {
            failWithAuth(context);
        }
        rerankResult.setSelected(authResult);
        return rerankResult;
    }

    private void failWithAuth(TaskContext context) throws IOException {
        context.getSseEmitter().send(SseEmitter.event()
                .id(UUID.randomUUID().toString())
                .data(buildTaskDataResponse(context.getQueryId(), TaskStatus.FAIL, RetrievalResponseDTO.buildStringData(getLocalTextByDefault("Fine-Plugin-ChatBI_Asset_Retrieval_No_Auth")))));
        throw new AssetRetrievalAuthException();
    }

    private void showAssetInfo(TaskContext context) throws Exception {
        DashboardPreloadData preloadData = ((ChatDashboardSession) context.getSession()).getDashboardPreloadData();
        Map<String, BIPublishInfoBean> publishSubjectInfos = preloadData.getPublishBIInfoMap();
        // Counts distinct ids across all non-null publish entries. For example, report ids {a,b}
        // and {b,c} give reportNum 3, because a shared id counts once.
        int reportNum = publishSubjectInfos.values().stream().filter(Objects::nonNull).map(BIPublishInfoBean::getPublishReportIds).flatMap(Collection::stream).collect(Collectors.toSet()).size();
        int widgetNum = publishSubjectInfos.values().stream().filter(Objects::nonNull).map(BIPublishInfoBean::getPublishWidgetIds).flatMap(Collection::stream).collect(Collectors.toSet()).size();
        thinking(context, getLocalTextByDefault("Fine-Plugin-ChatBI_Asset_Retrieval_Matching", String.valueOf(reportNum), String.valueOf(widgetNum)));
    }

    private List<SimilarResultDTO> convertSimilarResult(List<RerankResult.SimilarResult> similarResults) {
        // A null list of similar results yields an empty list; each similar result becomes one DTO
        // whose items pair a dashboard with a field.
        return CollectionUtils.ensureNotNull(similarResults).stream().map(similarResult -> {
            SimilarResultDTO similarResultDTO = new SimilarResultDTO();
            similarResultDTO.setTerm(similarResult.getText());
            List<SimilarResultDTO.SimilarItem> collect = similarResult.getSimilarList().stream().map(similar -> new SimilarResultDTO.SimilarItem(similar.getDashboard(), similar.getField())).collect(Collectors.toList());
            similarResultDTO.setSimilarItems(collect);
            return similarResultDTO;
        }).collect(Collectors.toList());
    }

    /**
     * Keeps selections in their original order, dropping those whose dashboard id is not in the
     * authorized id set.
     */
    private List<RerankResult.SelectedResult> filterNoAuthResult(List<RerankResult.SelectedResult> results, TaskContext context) {
        Set<String> authItemIds = getAuthItemIds(context);
        return results.stream().filter(i -> authItemIds.contains(i.getDashboard().getId())).collect(Collectors.toList());
    }

    private void filterAndRemoveNoAuthResult(QueryMetaResult search, TaskContext context) {
        Set<String> authItemIds = getAuthItemIds(context);
        search.getQueryResults().removeIf(result -> !authItemIds.contains(result.getMeta().getId()));
    }

    /**
     * Builds the set of visible ids: publish entries whose key is an authorized entry id and whose
     * value is non-null contribute both their report ids and their widget ids. Resource ids are
     * then checked against this combined set.
     */
    private Set<String> getAuthItemIds(TaskContext context) {
        DashboardPreloadData preloadData = ((ChatDashboardSession) context.getSession()).getDashboardPreloadData();
        Set<String> authorizedEntryIds = preloadData.getAuthorizedEntryIds();
        Map<String, BIPublishInfoBean> authorizedBIInfoMap = preloadData.getPublishBIInfoMap().entrySet().stream()
                .filter(i -> authorizedEntryIds.contains(i.getKey()))
                .filter(i -> Objects.nonNull(i.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return authorizedBIInfoMap.values().stream()
                .flatMap(i -> Streams.concat(i.getPublishReportIds().stream(), i.getPublishWidgetIds().stream()))
                .collect(Collectors.toSet());
    }
}
