/*
 * Adds, lists, looks up and deletes IM robot configs through the DB accessor from
 * ConversationDBAccessorManager, converting between bean and entity with IMRobotConfigBean's
 * static toEntity and fromEntity. Every method logs a failure with its own message and then
 * rethrows it wrapped in a RuntimeException, so callers still see it.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.IMRobotConfigDAO;
import com.solberix.plugin.conversation.entity.IMRobotConfigEntity;
import com.solberix.plugin.conversation.repository.IMRobotConfigRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * IM机器人配置仓库实现类
 */
@AutoBind
public class FineIMRobotConfigRepo implements IMRobotConfigRepo {

    /**
     * Whether the entity is inserted or an existing row is updated is decided by the DAO's
     * addOrUpdate, not here.
     */
    @Override
    public void addOrUpdateIMRobotConfig(IMRobotConfigBean imRobotConfigBean) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                IMRobotConfigDAO imRobotConfigDAO = daoContext.getDAO(IMRobotConfigDAO.class);
                IMRobotConfigEntity entity = IMRobotConfigBean.toEntity(imRobotConfigBean);
                imRobotConfigDAO.addOrUpdate(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Add or update im robot config error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty condition loads every stored config, and each entity is converted in query order.
     */
    @Override
    public List<IMRobotConfigBean> getAllIMRobotConfigs() {
        try {
            QueryCondition queryCondition = new QueryConditionImpl();
            List<IMRobotConfigEntity> entities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(daoContext -> daoContext.getDAO(IMRobotConfigDAO.class).find(queryCondition));
            return entities.stream()
                    .map(IMRobotConfigBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get all im robot configs error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * When several rows share the id, only the first one returned is used. When none match, the
     * result is an empty Optional rather than an exception.
     */
    @Override
    public Optional<IMRobotConfigBean> getIMRobotConfigById(String id) {
        try {
            QueryCondition queryCondition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("id", id));

            List<IMRobotConfigEntity> entities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(daoContext -> daoContext.getDAO(IMRobotConfigDAO.class).find(queryCondition));

            return entities.stream()
                    .findFirst()
                    .map(IMRobotConfigBean::fromEntity);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get im robot config by id error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the rows matching the id, all within one DML action.
     */
    @Override
    public void deleteIMRobotConfig(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                daoContext.getDAO(IMRobotConfigDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete im robot config error:", e);
            throw new RuntimeException(e);
        }
    }
}
