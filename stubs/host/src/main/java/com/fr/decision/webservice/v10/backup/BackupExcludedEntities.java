package com.fr.decision.webservice.v10.backup;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Host stand-in: the BI platform's BackupExcludedEntities, the entity classes left out, with only the members
 * the plug-in calls.
 */
public class BackupExcludedEntities {

    private static final BackupExcludedEntities INSTANCE = new BackupExcludedEntities();

    private final Set<Class<?>> entities = new CopyOnWriteArraySet<>();

    public static BackupExcludedEntities getInstance() {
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
