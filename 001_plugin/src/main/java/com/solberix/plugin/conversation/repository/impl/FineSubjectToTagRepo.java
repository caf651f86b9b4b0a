/*
 * Manages the link rows that pair a subject id with a tag id. Every method works with the
 * DAOContext passed in by its caller, so its reads and writes run inside whatever query or DML
 * action the caller has opened, such as the preload subject save. Failures are logged and rethrown
 * wrapped in RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.SubjectToTagDAO;
import com.solberix.plugin.conversation.entity.SubjectToTagEntity;
import com.solberix.plugin.conversation.repository.SubjectToTagRepo;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class FineSubjectToTagRepo implements SubjectToTagRepo {

    /**
     * Builds a map from tag id to the ids of subjects linked to it, skipping rows with a null
     * subjectId. Example: rows (s1, t1), (s2, t1) and (s1, t2) give {t1: [s1, s2], t2: [s1]}.
     * Duplicate link rows would list a subject twice under its tag.
     */
    @Override
    public Map<String, List<String>> getAll(DAOContext daoContext) {
        try {
            Map<String, List<String>> tagToSubjectsMap = new HashMap<>();
            QueryCondition queryCondition = new QueryConditionImpl();
            List<SubjectToTagEntity> entities = ((SubjectToTagDAO) daoContext.getDAO(SubjectToTagDAO.class)).find(queryCondition);
            entities.forEach(entity -> {
                if (null != entity.getSubjectId()) {
                    tagToSubjectsMap.computeIfAbsent(entity.getTagId(), key -> new ArrayList<>()).add(entity.getSubjectId());
                }
            });
            return tagToSubjectsMap;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get all subject to tag relation error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the tag id of every link row for the subject, in the order the DAO returns them.
     */
    @Override
    public List<String> findTagIdsBySubjectId(DAOContext daoContext, String subjectId) {
        try {
            QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new EqRestriction("subjectId", subjectId));
            List<SubjectToTagEntity> entities = ((SubjectToTagDAO) daoContext.getDAO(SubjectToTagDAO.class)).find(queryCondition);
            return entities.stream().map(SubjectToTagEntity::getTagId).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data tag by subject id error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirror of findTagIdsBySubjectId, keyed on tagId and returning subject ids.
     */
    @Override
    public List<String> findSubjectIdsByTagId(DAOContext daoContext, String tagId) {
        try {
            QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new EqRestriction("tagId", tagId));
            List<SubjectToTagEntity> entities = ((SubjectToTagDAO) daoContext.getDAO(SubjectToTagDAO.class)).find(queryCondition);
            return entities.stream().map(SubjectToTagEntity::getSubjectId).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get subject by tag id error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts a link only when no row already pairs this tag with this subject, so calling it
     * again with the same pair adds no second row. A new row gets its id from RandomUtils.getUUID.
     */
    @Override
    public void add(DAOContext daoContext, String subjectId, String tagId) {
        try {
            QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new EqRestriction("tagId", tagId))
                    .addRestriction(new EqRestriction("subjectId", subjectId));
            SubjectToTagEntity existEntity = ((SubjectToTagDAO) daoContext.getDAO(SubjectToTagDAO.class)).findOne(queryCondition);
            if (existEntity == null) {
                SubjectToTagEntity subjectToTagEntity = new SubjectToTagEntity();
                subjectToTagEntity.setTagId(tagId);
                subjectToTagEntity.setSubjectId(subjectId);
                subjectToTagEntity.setId(RandomUtils.getUUID());
                ((SubjectToTagDAO) daoContext.getDAO(SubjectToTagDAO.class)).add(subjectToTagEntity);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save subject to tag relation error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes every row that matches both ids; when none matches, nothing is removed and this code
     * raises no error.
     */
    @Override
    public void remove(DAOContext daoContext, String subjectId, String tagId) {
        try {
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            queryCondition.addRestriction(new EqRestriction("tagId", tagId));
            queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
            ((SubjectToTagDAO) daoContext.getDAO(SubjectToTagDAO.class)).remove(queryCondition);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete subject to tag relation error:", e);
            throw new RuntimeException(e);
        }
    }
}
