package com.solberix.plugin.chat.dashboard.api.learning;

import java.util.List;

/**
 * Interface defining the contract for repository access patterns in dashboard learning module
 * This interface covers both metadata storage and vector storage
 */
public interface DashboardRepository<ENTITY, QUERY, QUERY_RESULT> {

    /**
     * Save or update an entity with the given ID
     */
    void append(ENTITY entity, String id);

    /**
     * Batch form of append. Entities and ids correspond by position, so both lists should be the
     * same length and in the same order.
     */
    void append(List<ENTITY> entities, List<String> ids);


    /**
     * Delete all existing data and insert new entities
     * @param entities List of entities to save
     * @param ids Corresponding IDs for the entities
     */
    void replaceAll(List<ENTITY> entities, List<String> ids);

    /**
     * Query entities based on query conditions
     * @param queryCondition Query conditions object
     * @return Query result object
     */
    QUERY_RESULT query(QUERY queryCondition);

    /**
     * Delete entities from the repository
     * @param ids List of document IDs to delete
     */
    void delete(List<String> ids);
}
