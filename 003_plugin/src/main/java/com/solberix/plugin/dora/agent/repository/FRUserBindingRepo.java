/*
 * Stores bindings between a user and an FR connection, written by upsert. They are found or
 * deleted by that user and connection pair, or by the binding's own id.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.fr.FRUserBindingEntity;

import java.util.List;
import java.util.Optional;

public interface FRUserBindingRepo {
    void upsert(FRUserBindingEntity binding);
    /**
     * Returns a single Optional for the pair, empty when the user has no binding for that
     * connection.
     */
    Optional<FRUserBindingEntity> findByUserAndConn(String userId, String frConnId);
    /**
     * Return all bindings whose cookie_expire_at <= beforeMillis.
     */
    List<FRUserBindingEntity> findExpiringSoon(long beforeMillis);
    void deleteById(String id);
    void deleteByUserAndConn(String userId, String frConnId);
}
