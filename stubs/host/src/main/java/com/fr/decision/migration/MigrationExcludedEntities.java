package com.fr.decision.migration;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Host stand-in: the BI platform's MigrationExcludedEntities, the entity classes left out, with only the members
 * the plug-in calls.
 */
public class MigrationExcludedEntities {

    private static final MigrationExcludedEntities INSTANCE = new MigrationExcludedEntities();

    private final Set<Class<?>> entities = new CopyOnWriteArraySet<>();

    public static MigrationExcludedEntities getInstance() {
        return INSTANCE;
    }

    public void add(Class<?> entityClass) {
        if (entityClass != null) {
            entities.add(entityClass);
        }
    }

    /**
     * @return the live set; removing from it takes the entity back in
     */
    public Set<Class<?>> getAll() {
        return entities;
    }
}
