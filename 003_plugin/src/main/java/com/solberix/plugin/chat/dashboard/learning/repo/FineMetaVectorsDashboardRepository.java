/*
 * Keeps 512-element float vectors in an Elasticsearch index keyed by string id and answers
 * nearest-neighbour searches against them. Each write path calls createIndexIfNotExists first.
 * That method fails fast when the cluster is not alive and otherwise builds the index with a
 * cosine dense_vector mapping on first use. query looks up each hit id in the meta-info
 * repository, so a vector and its meta document must share the same id for results to carry
 * metadata. Writes, deletes and searches log any IOException and rethrow it wrapped in
 * RuntimeException.
 */
package com.solberix.plugin.chat.dashboard.learning.repo;

import co.elastic.clients.elasticsearch._types.mapping.DenseVectorProperty;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkOperation;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;
import co.elastic.clients.elasticsearch.core.bulk.DeleteOperation;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.HitsMetadata;
import co.elastic.clients.elasticsearch.indices.CreateIndexRequest;
import co.elastic.clients.elasticsearch.indices.CreateIndexResponse;

import com.solberix.plugin.chat.dashboard.api.searching.query.EmbeddingResult;
import com.solberix.plugin.chat.dashboard.es.repo.MetaVectorsDashboardRepository;
import com.solberix.plugin.chat.dashboard.es.repo.SubjectResourceMetaInfoRepository;
import com.solberix.plugin.chat.dashboard.exception.es.ESDeleteException;
import com.solberix.plugin.chat.dashboard.exception.es.ESIndexCreateError;
import com.solberix.plugin.chat.dashboard.exception.es.ESNotAliveException;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.searching.query.FineEmbeddingResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineMetaVectorsDashboardRepository extends MetaVectorsDashboardRepository {
    public static final String INDEX_NAME = "chatbi_dashboard_vectors";
    /**
     * Must equal the length of every vector passed to append, since the dense_vector mapping built
     * in createIndexIfNotExists fixes this size and Elasticsearch rejects vectors of any other
     * length.
     */
    public static final int DIMS = 512;
    public static final String VECTOR_FIELD_NAME = "vector";
    /**
     * K is the number of neighbours the kNN search returns. LIMIT serves both as the candidate
     * count and as the page size, so one query yields at most 100 hits.
     */
    public static final int K = 100;
    public static final int LIMIT = 100;

    /**
     * Resolved once at construction; query depends on it to turn each hit id into stored meta
     * info.
     */
    private final SubjectResourceMetaInfoRepository subjectResourceMetaInfoRepository;

    public FineMetaVectorsDashboardRepository() {
        this.subjectResourceMetaInfoRepository = ConversationContext.getBean(SubjectResourceMetaInfoRepository.class);
    }


    @Override
    public String getIndexName() {
        return INDEX_NAME;
    }

    @Override
    public void append(Float[] queryVector, String id) {
        // Runs before the write so the first document lands in an index that already has the
        // dense_vector mapping rather than one auto-created without it.
        this.createIndexIfNotExists();
        try {
            Map<String, Object> document = buildDocument(queryVector, id);
            // Indexing under an existing id replaces that document, so appending the same id again
            // overwrites its vector instead of adding a second one.
            client.index(i -> i
                    .index(INDEX_NAME)
                    .id(id)
                    .document(document)
            );
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void append(List<Float[]> dataList, List<String> ids) {
        // Called before the empty check, so even an empty ids list leaves an existing, correctly
        // mapped index; replaceAll with no data relies on this.
        this.createIndexIfNotExists();
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();

        // Pairs vectors with ids by position. dataList must have at least as many entries as ids,
        // and extra vectors are ignored. A shorter dataList throws IndexOutOfBoundsException
        // before anything is sent.
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            Float[] vector = dataList.get(i);

            Map<String, Object> document = buildDocument(vector, id);

            // All operations go into one bulk request, so n ids cost a single round trip.
            bulkBuilder.operations(op -> op
                    .index(idx -> idx
                            .index(INDEX_NAME)
                            .id(id)
                            .document(document)
                    )
            );
        }

        try {
            BulkResponse response = client.bulk(bulkBuilder.build());
            // A bulk call returns normally even when individual items fail, so the per-item error
            // flag must be checked explicitly.
            checkError(response);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @NotNull
    private static Map<String, Object> buildDocument(Float[] queryVector, String id) {
        Map<String, Object> document = new HashMap<>();
        document.put("id", id);
        document.put(VECTOR_FIELD_NAME, queryVector);
        return document;
    }

    @Override
    public void replaceAll(List<Float[]> dataList, List<String> ids) {
        // append calls createIndexIfNotExists before writing, so if the index is gone after
        // deleteIndex it is recreated with the vector mapping before the new set is written.
        this.deleteIndex();
        this.append(dataList, ids);
    }

    /**
     * Logs every failed item with its id and reason, then throws, so one bad document fails the
     * whole append even though the other items in the bulk were written.
     */
    private static void checkError(BulkResponse response) {
        if (response.errors()) {
            for (BulkResponseItem item : response.items()) {
                if (item.error() != null) {
                    FineLoggerFactory.getLogger().error("[FineMetaVectorsDashboardRepository]Bulk index error for ID {}: {}",
                            item.id(), item.error().reason());
                }
            }
            throw new RuntimeException("Bulk operation completed with errors");
        }
    }

    @Override
    public List<EmbeddingResult> query(Float[] queryVector) {
        try {
            // Hits are read as raw maps because only id and score are used. Arrays.asList turns
            // the boxed array into the List<Float> the kNN builder takes.
            SearchResponse<Map> response = client.search(s -> s
                            .index(INDEX_NAME)
                            .knn(k -> k
                                    .field(VECTOR_FIELD_NAME)
                                    .queryVector(Arrays.asList(queryVector))
                                    .k(K)
                                    .numCandidates(LIMIT)
                            )
                            .size(LIMIT), Map.class
            );

            HitsMetadata<Map> hits = response.hits();

            List<EmbeddingResult> embeddingResults = new ArrayList<>();

            FineLoggerFactory.getLogger().info("[FineMetaVectorsDashboardRepository]hitsResponse: {}",response);

            for (Hit<Map> hit : hits.hits()) {
                String metaId = hit.id();
                // One get request per hit, so a full page costs up to 100 extra round trips. An id
                // with no stored meta yields a result holding null meta info instead of being
                // skipped.
                SubjectResourceMetaInfo metaInfo = subjectResourceMetaInfoRepository.getMetaInfo(metaId).orElse(null);
                FineEmbeddingResult embeddingResult = new FineEmbeddingResult(metaInfo, hit.score());
                // Results keep the order in which the search response returned the hits.
                embeddingResults.add(embeddingResult);
            }

            return embeddingResults;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void delete(List<String> ids) {
        // A null or empty list returns without a request. Unlike append, delete does not create
        // the index first.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        List<BulkOperation> operations = ids.stream()
                .map(id -> BulkOperation.of(op -> op
                        .delete(DeleteOperation.of(d -> d
                                .index(INDEX_NAME)
                                .id(id)
                        ))
                ))
                .collect(Collectors.toList());

        BulkRequest bulkRequest = BulkRequest.of(b -> b.operations(operations));
        try {
            BulkResponse response = client.bulk(bulkRequest);

            // Failures here surface as ESDeleteException after per-item logging, not as the
            // RuntimeException that append's checkError throws.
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
     * 检查批量删除操作结果
     */
    public boolean isBulkDeleteSuccessful(BulkResponse response) {
        // A null response counts as failure, so delete throws ESDeleteException in that case too.
        if (response == null) {
            return false;
        }

        // 检查是否有错误
        if (response.errors()) {
            response.items().forEach(item -> {
                if (item.error() != null) {
                    FineLoggerFactory.getLogger().error("Failed to delete document " + item.id()
                            + ": " + item.error().reason());
                }
            });
            return false;
        }

        // Success means no item reported an error; the count covers every delete that was sent.
        FineLoggerFactory.getLogger().info("Bulk delete completed successfully. Processed: "
                + response.items().size() + " items");
        return true;
    }

    @Override
    public void createIndexIfNotExists() {
        // Liveness is checked first, so an unreachable cluster throws ESNotAliveException instead
        // of failing later inside index creation.
        boolean alive = isAlive();
        if (!alive) {
            throw new ESNotAliveException();
        }

        boolean indexExists = isIndexExists();

        if (indexExists) {
            FineLoggerFactory.getLogger().info("[FineMetaVectorsDashboardRepository]Index {} already exists, skipping creation.", INDEX_NAME);
            return;
        }

        FineLoggerFactory.getLogger().info("[FineMetaVectorsDashboardRepository]Creating index {}.", INDEX_NAME);

        Map<String, Property> propertyMap = new HashMap<>();
        // Cosine similarity with indexing enabled makes this field usable by the kNN search in
        // query. The field name and size are the same constants that buildDocument and query use.
        propertyMap.put(VECTOR_FIELD_NAME, Property.of(p -> p
                .denseVector(DenseVectorProperty.of(d -> d
                        .dims(DIMS)
                        .similarity("cosine")
                        .index(true)
                ))
        ));
        // keyword maps the id for exact, untokenised matching.
        propertyMap.put("id",Property.of(p -> p.keyword(t -> t.index(true))));

        TypeMapping mapping = TypeMapping.of(m -> m
                .properties(propertyMap)
                .source(s -> s.enabled(true))
        );

        try {
            CreateIndexRequest request = CreateIndexRequest.of(builder -> builder
                    .index(INDEX_NAME)
                    .mappings(mapping)
            );

            CreateIndexResponse response = client.indices().create(request);

            if (!response.acknowledged()) {
                throw new ESIndexCreateError(response.toString());
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("create vector index error", e);
            throw new ESIndexCreateError(e.getMessage());
        }
    }
}
