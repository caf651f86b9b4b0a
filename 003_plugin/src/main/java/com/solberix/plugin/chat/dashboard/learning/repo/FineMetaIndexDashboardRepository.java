/*
 * Keeps dashboard metadata documents in one Elasticsearch index and searches it. Write paths call
 * createIndexIfNotExists first, which requires a live cluster and, when the index is absent,
 * creates it from a mapping generated from SubjectDashboardESEntity plus settings read from a
 * bundled JSON resource. query builds a search from an IndexQueryBean and turns each hit into a
 * FineInvertedIndexResult, looking its id up in the subject resource meta-info repository and
 * gathering highlight fragments from its inner hits. delete removes documents by id in one bulk
 * request. The client and the isAlive, isIndexExists and deleteIndex calls are inherited.
 */
package com.solberix.plugin.chat.dashboard.learning.repo;

import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkOperation;
import co.elastic.clients.elasticsearch.core.bulk.DeleteOperation;
import co.elastic.clients.elasticsearch.core.bulk.IndexOperation;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.HitsMetadata;
import co.elastic.clients.elasticsearch.core.search.InnerHitsResult;
import co.elastic.clients.elasticsearch.indices.CreateIndexRequest;
import co.elastic.clients.elasticsearch.indices.CreateIndexResponse;
import co.elastic.clients.elasticsearch.indices.IndexSettings;
import co.elastic.clients.json.JsonData;

import com.solberix.plugin.chat.dashboard.api.searching.query.Highlight;
import com.solberix.plugin.chat.dashboard.api.searching.query.InvertedIndexResult;
import com.solberix.plugin.chat.dashboard.bean.IndexQueryBean;
import com.solberix.plugin.chat.dashboard.es.ESColumnHelper;
import com.solberix.plugin.chat.dashboard.es.ESQueryGenerator;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.ESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.SubjectDashboardESEntity;
import com.solberix.plugin.chat.dashboard.es.repo.ESMetaIndexDashboardRepository;
import com.solberix.plugin.chat.dashboard.es.repo.SubjectResourceMetaInfoRepository;
import com.solberix.plugin.chat.dashboard.exception.es.ESDeleteException;
import com.solberix.plugin.chat.dashboard.exception.es.ESIndexCreateError;
import com.solberix.plugin.chat.dashboard.exception.es.ESNotAliveException;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.searching.query.FineHighlight;
import com.solberix.plugin.chat.dashboard.searching.query.FineInvertedIndexResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.context.PluginContexts;

import jakarta.json.JsonString;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineMetaIndexDashboardRepository extends ESMetaIndexDashboardRepository {

    /**
     * Every read and write here targets this one index; query reaches it through getIndexName.
     */
    private static final String INDEX_NAME = "chatbi_dashboard_converted";
    /**
     * Resolved when the repository is constructed; query uses it to turn each hit's document id
     * into meta info.
     */
    private final SubjectResourceMetaInfoRepository subjectResourceMetaInfoRepository = ConversationContext.getBean(SubjectResourceMetaInfoRepository.class);
    /**
     * Classpath path, read through the plugin context, of the JSON index settings applied when the
     * index is created.
     */
    private static final String FINE_ANALYZER_JSON = "com/solberix/plugin/chat/dashboard/es/analyzer/fine-analyzer.json";

    /**
     * 语义索引索引的名称
     */
    @Override
    public String getIndexName() {
        return INDEX_NAME;
    }

    /**
     * Index creation runs before the try, so its exceptions reach the caller. A failure of the
     * index call itself is only logged, and the method returns normally. A document already stored
     * under the same id is overwritten.
     */
    @Override
    public void append(ESEntity data, String id) {
        createIndexIfNotExists();
        try {
            client.index(i -> i.index(INDEX_NAME).id(id).document(data));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * data and ids are paired by position and the loop runs over data, so ids needs at least as
     * many entries; data [A, B] with ids [d1, d2] stores A as d1 and B as d2. Null or empty ids
     * return right after the index check, sending no request.
     */
    @Override
    public void append(List<ESEntity> data, List<String> ids) {
        createIndexIfNotExists();
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        BulkRequest.Builder bulkRequest = new BulkRequest.Builder();
        for (int i = 0; i < data.size(); i++) {
            ESEntity entity = data.get(i);
            String id = ids.get(i);
            bulkRequest.operations(op -> op.index(idx -> idx.index(INDEX_NAME).id(id).document(entity)));
        }

        BulkResponse response;
        try {
            response = client.bulk(bulkRequest.build());
            // errors() is true when any item failed. Each failed item's id and reason are logged,
            // and the whole call is reported as failed even though other items may have been
            // stored.
            if (response.errors()) {
                response.items().forEach(item -> {
                    if (item.error() != null) {
                        FineLoggerFactory.getLogger().error("Error indexing document "  +
                                item.id() + ": " + item.error().reason());
                    }
                });
                // Thrown inside the try but not an IOException, so per-item failures reach the
                // caller.
                throw new RuntimeException("[FineMetaIndexDashboardRepository]Error indexing documents");
            }
        } catch (IOException e) {
            // Transport failures are logged and rethrown unchecked.
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs deleteIndex and then append, in that order. append's createIndexIfNotExists recreates
     * the index from the current mapping and settings whenever it is absent, so the append alone
     * rebuilds it.
     */
    @Override
    public void replaceAll(List<ESEntity> data, List<String> ids) {
        deleteIndex();
        append(data, ids);
    }

    @Override
    public List<InvertedIndexResult> query(IndexQueryBean queryBean) {
        // Unlike the write paths, query never creates the index; it only checks that the cluster
        // is alive.
        boolean alive = isAlive();
        if (!alive) {
            throw new ESNotAliveException();
        }

        Query finalQuery = ESQueryGenerator.buildQuery(SubjectDashboardESEntity.class, queryBean);
        SearchRequest searchRequest = new SearchRequest.Builder()
                .index(getIndexName())
                .query(finalQuery)
                .build();

        try {
            // Sources are read as raw maps and not used further; only each hit's id, score and
            // inner hits feed the result.
            SearchResponse<Map> response = client.search(searchRequest, Map.class);
            HitsMetadata<Map> hitsResponse = response.hits();
            FineLoggerFactory.getLogger().info("[FineMetaIndexDashboardRepository]hitsResponse: {}", hitsResponse);

            List<InvertedIndexResult> results = new ArrayList<>();
            for (Hit<Map> hit : hitsResponse.hits()) {
                Map<String, InnerHitsResult> innerHits = hit.innerHits();
                List<Highlight> highlights = getInnerHitHighlight(innerHits);

                String metaId = hit.id();
                // The document id is the id given at append time. When no meta info exists for it,
                // the result is still added with null meta info, so consumers must handle that.
                SubjectResourceMetaInfo metaInfo = subjectResourceMetaInfoRepository.getMetaInfo(metaId).orElse(null);
                results.add(new FineInvertedIndexResult(metaInfo, hit.score(), highlights));
            }
            return results;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Flattens the highlights of every inner hit across all inner-hit groups into one list, in map
     * iteration order; an empty map yields an empty list.
     */
    @NotNull
    private static List<Highlight> getInnerHitHighlight(Map<String, InnerHitsResult> innerHits) {
        List<Highlight> highlights = new ArrayList<>();
        for (InnerHitsResult innerHitsResult : innerHits.values()) {
            HitsMetadata<JsonData> hits = innerHitsResult.hits();
            for (Hit<JsonData> innerHit : hits.hits()) {
                highlights.addAll(getHighlights(innerHit));
            }
        }
        return highlights;
    }

    /**
     * Builds one FineHighlight per fragment from the field name, the fragment text, the inner
     * hit's name value and the inner hit's score. For example, two fragments on one field give two
     * highlights sharing one score. A hit without a source gives none.
     */
    @NotNull
    private static List<Highlight> getHighlights(Hit<JsonData> hit) {
        Map<String, List<String>> highlightMap = hit.highlight();
        List<Highlight> highlights = new ArrayList<>();
        JsonData source = hit.source();
        Double score = hit.score();
        if (source != null) {
            // The source must hold a name member that is a JSON string, otherwise this cast fails.
            String widgetName = ((JsonString) source.toJson().asJsonObject().get("name")).getString();
            // Strips one pair of surrounding quotes if present, so "Sales" in quotes becomes
            // Sales; other values stay as they are.
            widgetName = widgetName.startsWith("\"") && widgetName.endsWith("\"") ? widgetName.substring(1, widgetName.length() - 1) : widgetName;

            for (Map.Entry<String, List<String>> fieldToHighlight : highlightMap.entrySet()) {
                for (String highlight : fieldToHighlight.getValue()) {
                    FineHighlight fineHighlight = new FineHighlight(fieldToHighlight.getKey(), highlight, widgetName, score);
                    highlights.add(fineHighlight);
                }
            }
        }
        return highlights;
    }

    /**
     * Null or empty ids return without a request. All ids go in one bulk request of delete
     * operations. A response judged unsuccessful becomes ESDeleteException, and a transport
     * failure is logged and rethrown unchecked.
     */
    @Override
    public void delete(List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        List<BulkOperation> operations = ids.stream()
                .map(id -> BulkOperation.of(op -> op.delete(DeleteOperation.of(d -> d.index(INDEX_NAME).id(id)))))
                .collect(Collectors.toList());

        BulkRequest bulkRequest = BulkRequest.of(b -> b.operations(operations));

        try {
            BulkResponse response = client.bulk(bulkRequest);

            boolean bulkDeleteSuccessful = isBulkDeleteSuccessful(response);
            if (!bulkDeleteSuccessful) {
                throw new ESDeleteException();
            }
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null response counts as failure. When errors() is set, each failed item is logged with its
     * id and reason and false is returned even if other items succeeded; otherwise the processed
     * item count is logged.
     */
    public boolean isBulkDeleteSuccessful(BulkResponse response) {
        if (response == null) {
            return false;
        }
        if (response.errors()) {
            response.items().forEach(item -> {
                if (item.error() != null) {
                    FineLoggerFactory.getLogger().error("Failed to delete document " +
                            item.id() + ": " + item.error().reason());
                }
            });
            return false;
        }

        FineLoggerFactory.getLogger().info("Bulk delete completed successfully. Processed: " + response.items().size() + " items");
        return true;
    }

    /**
     * 索引不存在时创建仪表板元数据索引
     */
    @Override
    public void createIndexIfNotExists() {
        // Liveness is checked outside the try, so ESNotAliveException reaches callers unwrapped.
        boolean alive = isAlive();
        if (!alive) {
            throw new ESNotAliveException();
        }
        // An existing index is left as it is, even if its mapping or settings differ from what
        // would be generated now.
        boolean indexExists = isIndexExists();
        if (indexExists) {
            FineLoggerFactory.getLogger().info("[FineMetaIndexDashboardRepository]Index {} already exists, skipping creation.", INDEX_NAME);
            return;
        }

        FineLoggerFactory.getLogger().info("[FineMetaIndexDashboardRepository]Creating index {}.", INDEX_NAME);
        try {
            // Field mappings come from SubjectDashboardESEntity, the same class query uses to
            // build its search.
            TypeMapping generatedTypeMapping = ESColumnHelper.generateTypeMapping(SubjectDashboardESEntity.class);

            IndexSettings indexSettings;
            // The stream is closed by try-with-resources once the settings have been parsed.
            try (InputStream settingsStream = PluginContexts.currentContext().getResourceAsStream(FINE_ANALYZER_JSON)) {
                indexSettings = new IndexSettings.Builder()
                        .withJson(settingsStream)
                        .build();
            }

            CreateIndexRequest request = CreateIndexRequest.of(builder ->
                    builder.index(INDEX_NAME)
                            .settings(indexSettings)
                            .mappings(generatedTypeMapping)
            );

            CreateIndexResponse response = client.indices()
                    .create(request);

            // An unacknowledged create is treated as a failure.
            if (!response.acknowledged()) {
                throw new ESIndexCreateError(response.toString());
            }
        } catch (Exception e) {
            // Exceptions raised in the try are logged and rethrown as a new ESIndexCreateError
            // carrying only the message, so the cause's stack trace survives only in the log.
            FineLoggerFactory.getLogger().error("create meta index error", e);
            throw new ESIndexCreateError(e.getMessage());
        }
    }

}
