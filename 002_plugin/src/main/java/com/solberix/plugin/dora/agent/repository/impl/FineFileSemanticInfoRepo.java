/*
 * Stores and reads file semantic info records through FileSemanticInfoDAO, each call running
 * inside a query or DML action obtained from ConversationDBAccessorManager. Writes are keyed by
 * semanticKey, and entries without one are skipped. The reads by one source, by a set of sources,
 * or by page all add the same two businessTerms restrictions and then filter the mapped beans
 * again in memory, so only records with business terms come back. Empty keys or ids short-circuit
 * to null, an empty list or an empty page without touching the database. An exception raised while
 * an action runs is logged and rethrown wrapped in a RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.bean.datacenter.file.FileSemanticInfoBean;
import com.solberix.plugin.dora.agent.entity.datacenter.file.FileSemanticInfoDAO;
import com.solberix.plugin.dora.agent.entity.datacenter.file.FileSemanticInfoEntity;
import com.solberix.plugin.dora.agent.repository.FileSemanticInfoRepo;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.data.DataList;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.LikeRestriction;
import com.fr.stable.query.restriction.impl.NeqRestriction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * FileSemanticInfoRepo 的 SolbeRix DAO 实现。
 */
@AutoBind
public class FineFileSemanticInfoRepo implements FileSemanticInfoRepo {

    /**
     * Upper bound on how many source ids go into one IN restriction; findBySourceIdsAndObjectTypes
     * splits larger sets into slices of this size and runs one query per slice.
     */
    private static final int MAX_IN_BATCH_SIZE = 500;

    @Override
    public void upsert(FileSemanticInfoBean info) {
        // A null bean or one with an empty semantic key is ignored without error; otherwise the
        // single bean goes through the batch path, so both methods share one write routine.
        if (info != null && !StringUtils.isEmpty(info.getSemanticKey())) {
            upsertBatch(Collections.singletonList(info));
        }
    }

    @Override
    public void upsertBatch(List<FileSemanticInfoBean> infos) {
        // Null or empty input returns before any database action is opened.
        if (infos == null || infos.isEmpty()) {
            return;
        }
        try {
            // Every entity in the batch is written inside this one DML action; an exception from
            // any of them leaves the lambda and reaches the catch below.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                FileSemanticInfoDAO dao = context.getDAO(FileSemanticInfoDAO.class);
                for (FileSemanticInfoBean info : infos) {
                    // Items are checked one by one, so a null entry or one without a semantic key
                    // is skipped while the rest of the batch is still written.
                    if (info != null && !StringUtils.isEmpty(info.getSemanticKey())) {
                        dao.addOrUpdate(info.toEntity());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Upsert file semantic infos failed", e);
            // Callers see the failure as an unchecked exception wrapping the original cause, after
            // it has been logged.
            throw new RuntimeException(e);
        }
    }

    @Override
    public FileSemanticInfoBean findBySemanticKey(String semanticKey) {
        // An empty key returns null without running a query.
        if (StringUtils.isEmpty(semanticKey)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                FileSemanticInfoDAO dao = context.getDAO(FileSemanticInfoDAO.class);
                // No businessTerms filter is applied here, unlike the source-based reads, so a
                // record is returned whether or not it has business terms.
                return FileSemanticInfoBean.fromEntity(findEntityBySemanticKey(dao, semanticKey));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find file semantic info failed, semanticKey={}",
                    new Object[]{semanticKey, e});
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteBySemanticKey(String semanticKey) {
        // An empty key is a no-op; otherwise the rows matching the semanticKey equality condition
        // are removed through a single condition-based remove.
        if (StringUtils.isEmpty(semanticKey)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl qc = new QueryConditionImpl();
                qc.addRestriction(new EqRestriction("semanticKey", semanticKey));
                context.getDAO(FileSemanticInfoDAO.class).remove(qc);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete file semantic info failed, semanticKey={}",
                    new Object[]{semanticKey, e});
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<FileSemanticInfoBean> findBySourceId(String sourceId) {
        if (StringUtils.isEmpty(sourceId)) {
            return Collections.emptyList();
        }
        try {
            List<FileSemanticInfoEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl qc = new QueryConditionImpl();
                qc.addRestriction(new EqRestriction("sourceId", sourceId));
                // Only rows with business terms are requested, and toValidBeans below drops any
                // bean that still lacks them.
                addValidBusinessTermsRestriction(qc);
                qc.addSort("updatedAt", true);
                return context.getDAO(FileSemanticInfoDAO.class).find(qc);
            });
            return toValidBeans(entities);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find file semantic infos failed, sourceId={}",
                    new Object[]{sourceId, e});
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<FileSemanticInfoBean> findBySourceIdsAndObjectType(Set<String> sourceIds, String objectType) {
        // An empty objectType becomes an empty set, which the shared method reads as no type
        // filter: objectType "" returns records of every type for the given sources, while a value
        // such as "t1" narrows the result to that type.
        Set<String> objectTypes = StringUtils.isEmpty(objectType)
                ? Collections.emptySet()
                : Collections.singleton(objectType);
        return findBySourceIdsAndObjectTypes(sourceIds, objectTypes);
    }

    @Override
    public List<FileSemanticInfoBean> findBySourceIdsAndObjectTypes(Set<String> sourceIds, Set<String> objectTypes) {
        // Empty ids are dropped and duplicates collapse, so a set holding only empty strings
        // returns an empty list without a query.
        LinkedHashSet<String> validSourceIds = normalizeSourceIds(sourceIds);
        if (validSourceIds.isEmpty()) {
            return Collections.emptyList();
        }

        // Unlike the source ids, an empty type set is allowed here and means every object type.
        LinkedHashSet<String> validObjectTypes = normalizeObjectTypes(objectTypes);
        try {
            List<FileSemanticInfoEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                List<FileSemanticInfoEntity> result = new ArrayList<>();
                List<String> sourceIdList = new ArrayList<>(validSourceIds);
                FileSemanticInfoDAO dao = context.getDAO(FileSemanticInfoDAO.class);
                // Walks the id list in slices of MAX_IN_BATCH_SIZE. With 1200 ids the slices are
                // [0,500), [500,1000) and [1000,1200), giving three queries whose results are
                // appended in that order. Each slice is sorted by updatedAt on its own, not across
                // the whole result.
                for (int i = 0; i < sourceIdList.size(); i += MAX_IN_BATCH_SIZE) {
                    QueryConditionImpl qc = new QueryConditionImpl();
                    // Math.min stops the last slice at the end of the list.
                    int end = Math.min(i + MAX_IN_BATCH_SIZE, sourceIdList.size());
                    qc.addRestriction(new InRestriction("sourceId", new LinkedHashSet<>(sourceIdList.subList(i, end))));
                    if (!validObjectTypes.isEmpty()) {
                        // The same type set is reused for every slice.
                        qc.addRestriction(new InRestriction("objectType", validObjectTypes));
                    }
                    addValidBusinessTermsRestriction(qc);
                    qc.addSort("updatedAt", true);
                    result.addAll(dao.find(qc));
                }
                return result;
            });
            return toValidBeans(entities);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find file semantic infos by source IDs failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public PageResult<FileSemanticInfoBean> queryPage(String sourceId, String objectType, String keyword,
                                                      int pageIndex, int pageSize) {
        // Paging requires a source id; without one, an empty page with a total of 0 is returned.
        if (StringUtils.isEmpty(sourceId)) {
            return new PageResult<>(Collections.emptyList(), 0L);
        }
        try {
            DataList<FileSemanticInfoEntity> pageData = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl qc = new QueryConditionImpl();
                qc.addRestriction(new EqRestriction("sourceId", sourceId));
                if (StringUtils.isNotEmpty(objectType)) {
                    qc.addRestriction(new EqRestriction("objectType", objectType));
                }
                addValidBusinessTermsRestriction(qc);
                if (StringUtils.isNotEmpty(keyword)) {
                    // The keyword is passed to LikeRestriction as given and is matched against
                    // businessTerms only.
                    qc.addRestriction(new LikeRestriction("businessTerms", keyword));
                }
                qc.addSort("updatedAt", true);
                // Pages are 1-based, and both values are floored at 1 with no upper cap. pageIndex
                // 3 with pageSize 20 skips 40 rows and takes 20, and pageIndex 0 is read as page
                // 1. The long cast keeps the skip product from overflowing int.
                int safePage = Math.max(1, pageIndex);
                int safeSize = Math.max(1, pageSize);
                qc.skip((long) (safePage - 1) * safeSize);
                qc.count(safeSize);
                return context.getDAO(FileSemanticInfoDAO.class).findWithTotalCount(qc);
            });
            // A null result or a null list maps to an empty page rather than an error.
            if (pageData == null || pageData.getList() == null) {
                return new PageResult<>(Collections.emptyList(), 0L);
            }
            // toValidBeans can only shorten the page; the total is taken from the database count
            // unchanged.
            List<FileSemanticInfoBean> beans = toValidBeans(pageData.getList());
            return new PageResult<>(beans, pageData.getTotalCount());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Query file semantic infos failed, sourceId={}",
                    new Object[]{sourceId, e});
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds two not-equal restrictions on businessTerms, one against null and one against the empty
     * string, so the source-based queries ask only for rows that carry business terms.
     */
    private void addValidBusinessTermsRestriction(QueryConditionImpl qc) {
        qc.addRestriction(new NeqRestriction("businessTerms", null));
        qc.addRestriction(new NeqRestriction("businessTerms", ""));
    }

    /**
     * Returns a fresh insertion-ordered set of the non-empty ids; null input yields an empty set,
     * which the caller treats as nothing to look up.
     */
    private LinkedHashSet<String> normalizeSourceIds(Set<String> sourceIds) {
        LinkedHashSet<String> validSourceIds = new LinkedHashSet<>();
        if (sourceIds == null) {
            return validSourceIds;
        }
        for (String sourceId : sourceIds) {
            if (StringUtils.isNotEmpty(sourceId)) {
                validSourceIds.add(sourceId);
            }
        }
        return validSourceIds;
    }

    /**
     * Cleans the set the same way as normalizeSourceIds, but an empty result here means no
     * objectType restriction is added.
     */
    private LinkedHashSet<String> normalizeObjectTypes(Set<String> objectTypes) {
        LinkedHashSet<String> validObjectTypes = new LinkedHashSet<>();
        if (objectTypes == null) {
            return validObjectTypes;
        }
        for (String objectType : objectTypes) {
            if (StringUtils.isNotEmpty(objectType)) {
                validObjectTypes.add(objectType);
            }
        }
        return validObjectTypes;
    }

    /**
     * Uses the DAO from the caller's action rather than opening an action of its own.
     */
    private FileSemanticInfoEntity findEntityBySemanticKey(FileSemanticInfoDAO dao, String semanticKey) throws Exception {
        QueryConditionImpl qc = new QueryConditionImpl();
        qc.addRestriction(new EqRestriction("semanticKey", semanticKey));
        return dao.findOne(qc);
    }

    /**
     * A null or empty list becomes an immutable empty list; otherwise each entity is mapped with
     * fromEntity, keeping its order.
     */
    private List<FileSemanticInfoBean> toBeans(List<FileSemanticInfoEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyList();
        }
        return entities.stream()
                .map(FileSemanticInfoBean::fromEntity)
                .collect(Collectors.toList());
    }

    private List<FileSemanticInfoBean> toValidBeans(List<FileSemanticInfoEntity> entities) {
        // Drops null beans and beans whose businessTerms is empty, keeping the order the query
        // returned.
        return toBeans(entities).stream()
                .filter(it -> it != null && StringUtils.isNotEmpty(it.getBusinessTerms()))
                .collect(Collectors.toList());
    }
}
