/*
 * Stores SubjectResourceMetaInfo objects as serialized strings in an Elasticsearch index keyed by
 * string id, and fetches and bulk-deletes them. store creates the index on first use after a
 * liveness check, then writes the object under a non-indexed "meta" field. getMetaInfo fetches by
 * id and deserializes that field. The vector repository's query passes its hit ids to getMetaInfo,
 * so metadata must be stored under the same id as its vector.
 */
package com.solberix.plugin.chat.dashboard.learning.repo;

import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.GetResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkOperation;
import co.elastic.clients.elasticsearch.core.bulk.DeleteOperation;
import co.elastic.clients.elasticsearch.indices.CreateIndexRequest;
import co.elastic.clients.elasticsearch.indices.CreateIndexResponse;

import com.solberix.plugin.chat.dashboard.es.repo.SubjectResourceMetaInfoRepository;
import com.solberix.plugin.chat.dashboard.exception.es.ESDeleteException;
import com.solberix.plugin.chat.dashboard.exception.es.ESIndexCreateError;
import com.solberix.plugin.chat.dashboard.exception.es.ESNotAliveException;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

@AutoBind
public class FineSubjectResourceMetaInfoRepository extends SubjectResourceMetaInfoRepository {
    /**
     * This index is separate from the vector index, so deleting metadata here does not remove the
     * matching vector, and the reverse holds too.
     */
    private static final String INDEX_NAME = "chatbi_dashboard_metas";

    @Override
    public Optional<SubjectResourceMetaInfo> getMetaInfo(String id) {
        try {
            // Read as a raw Map because only the "meta" field is used.
            GetResponse<Map> mapGetResponse = client.get(
                    b -> b
                            .index(INDEX_NAME)
                            .id(id),
                    Map.class
            );
            // Returns empty when the document is missing, its source is absent, or it has no
            // "meta" field.
            if (mapGetResponse.found() && Objects.nonNull(mapGetResponse.source())) {
                Map source = mapGetResponse.source();
                Object meta = source.get("meta");
                if (Objects.nonNull(meta)) {
                    // meta holds the string that ConversationMapper.write produced in store, so
                    // toString returns it as is. ofNullable turns a null read result into empty.
                    return Optional.ofNullable(
                            ConversationMapper.read(meta.toString(), SubjectResourceMetaInfo.class)
                    );
                }
            }
            return Optional.empty();
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void store(SubjectResourceMetaInfo metaInfo, String id) {
        // The liveness and existence checks run on every store, adding those requests before each
        // write.
        this.createIndexIfNotExists();
        try {
            Map<String, Object> document = new HashMap<>();
            // Serialized to one string because the mapping stores "meta" as non-indexed text, not
            // as an object with its own fields.
            document.put("meta", ConversationMapper.write(metaInfo));
            document.put("id", id);
            // Storing under an existing id replaces the previous document, so this also updates
            // metadata in place.
            client.index(i -> i
                    .index(INDEX_NAME)
                    .id(id)
                    .document(document));
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void delete(List<String> metaIdList) {
        // A null or empty list returns without sending a request.
        if (CollectionUtils.isEmpty(metaIdList)) {
            return;
        }
        List<BulkOperation> operations = metaIdList.stream()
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

            // Any failed item makes the whole call throw ESDeleteException, even if the other
            // documents were deleted.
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
        // A null response is treated as failure.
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

        FineLoggerFactory.getLogger().info("Bulk delete completed successfully. Processed: "
                + response.items().size() + " items");
        return true;
    }

    @Override
    public String getIndexName() {
        return INDEX_NAME;
    }

    @Override
    public void createIndexIfNotExists() {
        // Liveness is checked first so an unreachable cluster surfaces as ESNotAliveException.
        boolean alive = isAlive();
        if (!alive) {
            throw new ESNotAliveException();
        }

        boolean indexExists = isIndexExists();

        if (indexExists) {
            FineLoggerFactory.getLogger().info("[FineSubjectResourceMetaInfoRepository]Index {} already exists, skipping creation.", INDEX_NAME);
            return;
        }

        FineLoggerFactory.getLogger().info("[FineSubjectResourceMetaInfoRepository]Creating index {}.", INDEX_NAME);

        Map<String, Property> propertyMap = new HashMap<>();
        propertyMap.put("id", Property.of(p -> p.keyword(t -> t.index(true))));
        // With indexing off, meta stays in the source for getMetaInfo but cannot be searched by
        // content.
        propertyMap.put("meta", Property.of(p -> p.text(t -> t.index(false))));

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
            FineLoggerFactory.getLogger().error("create resource error", e);
            throw new ESIndexCreateError(e.getMessage());
        }
    }
}
