/*
 * Stores FR connections. Lookups by id or by name return Optional, so an absent connection comes
 * back as an empty result rather than null.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.fr.FRConnectionEntity;

import java.util.List;
import java.util.Optional;

public interface FRConnectionRepo {
    void save(FRConnectionEntity entity);
    Optional<FRConnectionEntity> findById(String id);
    List<FRConnectionEntity> findAll();
    Optional<FRConnectionEntity> findByName(String name);
    void deleteById(String id);
}
