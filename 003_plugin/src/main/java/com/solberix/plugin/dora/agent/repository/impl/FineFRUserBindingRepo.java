/*
 * Keeps per-user credentials for FR connections. upsert and findByUserAndConn look a binding up by
 * the pair of user id and connection id rather than by row id, while deleteById and
 * findExpiringSoon work on the row id and the expiresAt column. deleteByUserAndConn combines the
 * two: it looks the pair up and then deletes the found row by id in a second, separate database
 * action. Reads use query actions and writes use DML actions, and failures are logged and rethrown
 * as RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.fr.FRUserBindingDAO;
import com.solberix.plugin.dora.agent.entity.fr.FRUserBindingEntity;
import com.solberix.plugin.dora.agent.repository.FRUserBindingRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.LteRestriction;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

@AutoBind
public class FineFRUserBindingRepo implements FRUserBindingRepo {

    /**
     * The null guard checks the row id, but the lookup uses doraUserId and frConnId. When a row
     * exists for that pair, only its username, encrypted token and expiry are overwritten and it
     * keeps its own id; the incoming id is used only when a new row is added. Example: existing
     * row "b1" for (u1, c1), upserted with id "b2", stays "b1" and gets the new token.
     */
    @Override
    public void upsert(FRUserBindingEntity binding) {
        if (binding == null || binding.getId() == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                FRUserBindingDAO dao = context.getDAO(FRUserBindingDAO.class);
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("doraUserId", binding.getDoraUserId()))
                        .addRestriction(new EqRestriction("frConnId", binding.getFrConnId()));
                FRUserBindingEntity existing = dao.findOne(cond);
                if (existing != null) {
                    existing.setFrUsername(binding.getFrUsername());
                    existing.setEncryptedToken(binding.getEncryptedToken());
                    existing.setExpiresAt(binding.getExpiresAt());
                    dao.update(existing);
                } else {
                    dao.add(binding);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Upsert FR user binding failed, doraUserId={}, frConnId={}",
                    binding.getDoraUserId(), binding.getFrConnId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Both columns must match; an absent pair yields Optional.empty() rather than null.
     */
    @Override
    public Optional<FRUserBindingEntity> findByUserAndConn(String doraUserId, String frConnId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                FRUserBindingDAO dao = context.getDAO(FRUserBindingDAO.class);
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("doraUserId", doraUserId))
                        .addRestriction(new EqRestriction("frConnId", frConnId));
                return Optional.ofNullable(dao.findOne(cond));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find FR user binding failed, doraUserId={}, frConnId={}",
                    doraUserId, frConnId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * LteRestriction makes the bound inclusive and there is no lower bound, so bindings that have
     * already expired are returned too. Example: beforeMillis 1000 matches expiresAt 999 and 1000
     * but not 1001.
     */
    @Override
    public List<FRUserBindingEntity> findExpiringSoon(long beforeMillis) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                FRUserBindingDAO dao = context.getDAO(FRUserBindingDAO.class);
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new LteRestriction("expiresAt", beforeMillis));
                List<FRUserBindingEntity> hits = dao.find(cond);
                return hits != null ? hits : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find expiring FR user bindings failed, beforeMillis={}", beforeMillis, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteById(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                FRUserBindingDAO dao = context.getDAO(FRUserBindingDAO.class);
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                dao.remove(cond);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete FR user binding failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs in two steps with separate actions: findByUserAndConn, then deleteById with the found
     * row's id. When no binding exists, nothing is deleted. Exceptions from either step arrive
     * here already logged and wrapped.
     */
    @Override
    public void deleteByUserAndConn(String doraUserId, String frConnId) {
        Optional<FRUserBindingEntity> found = findByUserAndConn(doraUserId, frConnId);
        found.ifPresent(b -> deleteById(b.getId()));
    }
}
