/*
 * Stores and loads tag records through the conversation database accessor, in two kinds: data tags
 * linked to subjects, and semantic tags linked to dashboard items. Reads run inside runQueryAction
 * and writes inside runDMLAction. The link repositories from ConversationContext are called with
 * the same DAOContext, so tag rows and their link rows are read or written within one action. Save
 * and remove methods hold LockUtil's lock on the tag id around their database work and release it
 * in finally. Every failure in a try block is logged and rethrown wrapped in a RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.preload.DataTagBean;
import com.solberix.plugin.conversation.bean.preload.SemanticTagBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.DataTagDAO;
import com.solberix.plugin.conversation.dao.ItemToTagDAO;
import com.solberix.plugin.conversation.dao.SubjectToTagDAO;
import com.solberix.plugin.conversation.entity.DataTagEntity;
import com.solberix.plugin.conversation.repository.ItemToTagRepo;
import com.solberix.plugin.conversation.repository.SubjectToTagRepo;
import com.solberix.plugin.conversation.repository.TagRepo;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.OrRestriction;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

@AutoBind
public class FineTagRepo implements TagRepo {

    /**
     * Both link repositories are resolved once, when the instance is built, so ConversationContext
     * must already be able to supply them at that point.
     */
    private final SubjectToTagRepo subjectToTagRepo = ConversationContext.getBean(SubjectToTagRepo.class);
    private final ItemToTagRepo itemToTagRepo = ConversationContext.getBean(ItemToTagRepo.class);

    @Override
    public DataTagBean getByTagId(String tagId) {
        try {
            // A lambda can only capture effectively final locals, so the subject ids loaded inside
            // the query action are carried out through this reference.
            AtomicReference<List<String>> subjectIds = new AtomicReference<>();
            DataTagEntity entity = ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                subjectIds.set(subjectToTagRepo.findSubjectIdsByTagId(context, tagId));
                QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new EqRestriction("tagId", tagId));
                return context.getDAO(DataTagDAO.class).findOne(queryCondition);
            });
            // Returns null when no row has this tagId; the subject ids come from the same query
            // action as the row.
            return entity == null ? null : DataTagBean.fromEntity(entity, subjectIds.get());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data tag by id error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DataTagBean> getAllDataTags() {
        try {
            // Starts as an empty map, but the lambda replaces it with the full tag-to-subjects map
            // before any entity is mapped.
            AtomicReference<Map<String, List<String>>> tagToSubjectsMap = new AtomicReference<>(new HashMap<>());
            List<DataTagEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                tagToSubjectsMap.set(subjectToTagRepo.getAll(context));

                // tags without a type are treated as data tags
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                EqRestriction eq1 = new EqRestriction("tagType", "Data");
                EqRestriction eq2 = new EqRestriction("tagType", null);
                List<Restriction> eqRestrictions = Arrays.asList(eq1, eq2);
                // The two equality checks are combined with OR, so the query keeps rows whose
                // tagType is "Data" or has no value at all.
                queryCondition.addRestriction(new OrRestriction(eqRestrictions));
                // Results are sorted on tagIndex, the position passed in when the tag was saved.
                queryCondition.addSort("tagIndex", false);

                return context.getDAO(DataTagDAO.class).find(queryCondition);
            });

            // A tag with no subject links gets an empty list rather than null.
            return entities.stream()
                    .map(e -> DataTagBean.fromEntity(e, tagToSubjectsMap.get().getOrDefault(e.getTagId(), Collections.emptyList())))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data tags error:", e);
            throw new RuntimeException(e);
        }

    }

    @Override
    public List<DataTagBean> getBySubjectId(String subjectId) {
        try {
            // Opens its own query action and delegates to the overload below, which does the work
            // on that context.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> getBySubjectId(context, subjectId));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data tags error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DataTagBean> getBySubjectId(DAOContext daoContext, String subjectId) {
        try {
            // Loads the link map for every tag, so each returned bean carries all subjects of its
            // tag, not only subjectId.
            Map<String, List<String>> tagToSubjectsMap = subjectToTagRepo.getAll(daoContext);
            List<String> tagIds = subjectToTagRepo.findTagIdsBySubjectId(daoContext, subjectId);
            // Turning the ids into a set drops duplicates. For example, if subject s1 links to t1
            // and t2, the query fetches tags in {t1, t2}.
            QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new InRestriction("tagId", new HashSet<>(tagIds)));
            // Unlike getAllDataTags, there is no tagType filter here. The lookup uses get rather
            // than getOrDefault, so a tag missing from the map gets a null subject list.
            return daoContext.getDAO(DataTagDAO.class).find(queryCondition).stream()
                    .map(e -> DataTagBean.fromEntity(e, tagToSubjectsMap.get(e.getTagId())))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data tags error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveDataTagBean(DataTagBean dataTagBean, int tagIndex) {
        try {
            // The entity is built from the bean before the lock is taken; only the database steps
            // below run under the lock.
            DataTagEntity entity = dataTagBean.toEntity(tagIndex);
            // Locking on the tag id keeps the existence check and the following insert or update
            // from interleaving with another save or remove of the same id.
            LockUtil.lock(dataTagBean.getTagId());
            DataTagEntity existEntity = ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new EqRestriction("tagId", dataTagBean.getTagId()));
                return context.getDAO(DataTagDAO.class).findOne(queryCondition);
            });

            if (existEntity != null) {
                // Copying the existing primary key makes the update target the stored row instead
                // of creating a second one.
                entity.setId(existEntity.getId());

                // Reconciles the links by difference. For example, with stored subjects [a, b] and
                // new subjects [b, c], c is added, a is removed and b is left alone.
                ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                    List<String> existSubjectIds = subjectToTagRepo.findSubjectIdsByTagId(context, dataTagBean.getTagId());

                    // A null subject list counts as empty, so saving an existing tag with null
                    // subjects removes all of its subject links.
                    ListUtils.emptyIfNull(dataTagBean.getSubjectIds()).stream()
                            .filter(i -> !existSubjectIds.contains(i))
                            .forEach(i -> subjectToTagRepo.add(context, i, dataTagBean.getTagId()));

                    existSubjectIds.stream()
                            .filter(i -> !ListUtils.emptyIfNull(dataTagBean.getSubjectIds()).contains(i))
                            .forEach(i -> subjectToTagRepo.remove(context, i, dataTagBean.getTagId()));

                    // The tag row is updated in the same DML action as the link changes.
                    context.getDAO(DataTagDAO.class).update(entity);
                    return null;
                });
            } else {
                // New rows get a random UUID as their primary key; the tagId from the bean is
                // stored separately and is what every lookup in this class uses.
                entity.setId(RandomUtils.getUUID());
                ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                    for (String subjectId : ListUtils.emptyIfNull(dataTagBean.getSubjectIds())) {
                        subjectToTagRepo.add(context, subjectId, dataTagBean.getTagId());
                    }

                    context.getDAO(DataTagDAO.class).add(entity);
                    return null;
                });
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save data tag error:", e);
            throw new RuntimeException(e);
        } finally {
            // The lock is released in finally, so a failed save does not leave the tag id locked.
            LockUtil.unlock(dataTagBean.getTagId());
        }
    }

    @Override
    public void removeDataTagBean(String tagId) {
        try {
            LockUtil.lock(tagId);
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("tagId", tagId));
                // The same tagId condition deletes the tag row and then its subject links within
                // one action; item links are not touched here.
                context.getDAO(DataTagDAO.class).remove(queryCondition);
                context.getDAO(SubjectToTagDAO.class).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete data tag error:", e);
            throw new RuntimeException(e);
        } finally {
            LockUtil.unlock(tagId);
        }
    }

    @Override
    public List<SemanticTagBean> getAllDashboardSemanticTags() {
        // Only the query is inside the try, so an exception while mapping entities to beans below
        // is neither logged nor wrapped.
        AtomicReference<Map<String, List<String>>> tagToItemsMap = new AtomicReference<>(new HashMap<>());
        List<DataTagEntity> dataTagEntities = null;
        try {
            dataTagEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                // Only item links of type "DASHBOARD" are loaded, keyed by tag id.
                tagToItemsMap.set(itemToTagRepo.getAllByType(context, "DASHBOARD"));

                QueryConditionImpl queryCondition = new QueryConditionImpl();
                // Only rows whose tagType is exactly "Semantic" are returned; untyped rows, which
                // count as data tags above, are left out.
                queryCondition.addRestriction(new EqRestriction("tagType", "Semantic"));
                queryCondition.addSort("tagIndex", false);

                return context.getDAO(DataTagDAO.class).find(queryCondition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get semantic tags error:", e);
            throw new RuntimeException(e);
        }

        Map<String, List<String>> tagToItems = tagToItemsMap.get();

        // A tag with no dashboard links gets an empty report list.
        return  dataTagEntities.stream()
                .map(e -> SemanticTagBean.fromEntity(e, tagToItems.getOrDefault(e.getTagId(), Collections.emptyList())))
                .collect(Collectors.toList());
    }

    @Override
    public List<SemanticTagBean> getDashboardSemanticTagsByEntryId(String entryId) {
        try {
            List<DataTagEntity> dataTagEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                // Finds the tag ids that have a "DASHBOARD" link to this entry; the set below
                // drops repeated ids before the IN query.
                List<String> dashboardIds = itemToTagRepo.findTagIdsByItemId(context, entryId, "DASHBOARD");

                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new InRestriction("tagId", new HashSet<>(dashboardIds)));

                return context.getDAO(DataTagDAO.class).find(condition);
            });

            // The beans are built with an empty report list; the other items linked to each tag
            // are not loaded here.
            return dataTagEntities.stream()
                    .map(e -> SemanticTagBean.fromEntity(e, Collections.emptyList()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get dashboard semantic tags error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveDashboardSemanticTag(SemanticTagBean semanticTagBean, int tagIndex) {
        try {
            DataTagEntity entity = semanticTagBean.toEntity(tagIndex);
            LockUtil.lock(semanticTagBean.getTagId());
            // The existence check runs through runDMLAction, while saveDataTagBean runs the same
            // lookup through runQueryAction.
            DataTagEntity dataTagEntity = ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                QueryCondition queryCondition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("tagId", entity.getTagId()));
                return context.getDAO(DataTagDAO.class).findOne(queryCondition);
            });

            if (dataTagEntity != null) {
                // Reusing the stored primary key turns the write below into an update of the
                // existing row.
                entity.setId(dataTagEntity.getId());
                ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                    // Stored report ids are compared with the bean's list, in the same way as the
                    // subject links in saveDataTagBean.
                    List<String> existReportIds = itemToTagRepo.findItemIdsByTagId(context, semanticTagBean.getTagId());

                    // Additions go through addIfAbsent with type "DASHBOARD", so an existing link
                    // for the same item and tag is not added twice.
                    ListUtils.emptyIfNull(semanticTagBean.getReportIds()).stream()
                            .filter(i -> !existReportIds.contains(i))
                            .forEach(i -> itemToTagRepo.addIfAbsent(context, i, semanticTagBean.getTagId(), "DASHBOARD"));

                    // Removals match on item id and tag id only, and a null report list in the
                    // bean removes every stored link.
                    existReportIds.stream()
                            .filter(i -> !ListUtils.emptyIfNull(semanticTagBean.getReportIds()).contains(i))
                            .forEach(i -> itemToTagRepo.remove(context, i, semanticTagBean.getTagId()));

                    context.getDAO(DataTagDAO.class).update(entity);
                    return null;
                });
            } else {
                // This is a new tag: it gets a random primary key and all of its report links are
                // written before the row itself.
                entity.setId(RandomUtils.getUUID());
                ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                    for (String reportId : ListUtils.emptyIfNull(semanticTagBean.getReportIds())) {
                        itemToTagRepo.addIfAbsent(context, reportId, semanticTagBean.getTagId(), "DASHBOARD");
                    }

                    context.getDAO(DataTagDAO.class).add(entity);
                    return null;
                });
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save data tag error:", e);
            throw new RuntimeException(e);
        } finally {
            // Released in finally so the tag id is unlocked whether the save succeeds or fails.
            LockUtil.unlock(semanticTagBean.getTagId());
        }
    }

    @Override
    public void removeSemanticTag(String tagId) {
        try {
            LockUtil.lock(tagId);
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("tagId", tagId));
                // Deletes the tag row and its item links in one action; subject links, which
                // removeDataTagBean clears, are left in place.
                context.getDAO(DataTagDAO.class).remove(queryCondition);
                context.getDAO(ItemToTagDAO.class).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete data tag error:", e);
            throw new RuntimeException(e);
        } finally {
            LockUtil.unlock(tagId);
        }
    }
}
