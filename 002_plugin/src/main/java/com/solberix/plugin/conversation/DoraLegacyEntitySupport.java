/*
 * For each DAO provider whose entity class simple name starts with "Legacy", excludes that class
 * from platform backup and migration, then logs how many providers matched.
 */
package com.solberix.plugin.conversation;

import com.fr.decision.migration.MigrationExcludedEntities;
import com.fr.decision.webservice.v10.backup.BackupExcludedEntities;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.DAOProvider;
import com.fr.stable.db.entity.BaseEntity;

public class DoraLegacyEntitySupport {
    public static void skip(DAOProvider<? extends BaseEntity>[] providers) {
        int count = 0;
        for (DAOProvider<? extends BaseEntity> provider : providers) {
            Class<? extends BaseEntity> entityClass = provider.getEntityClass();
            // A case-sensitive prefix test on the simple name: LegacyUser matches, while
            // UserLegacy and legacyUser do not.
            if (entityClass.getSimpleName().startsWith("Legacy")) {
                skipBackup(entityClass);
                skipMig(entityClass);
                count++;
            }
        }
        // count counts matching providers, so two providers with the same entity class count twice
        // even though the class ends up excluded once.
        FineLoggerFactory.getLogger().info("dora legacy entity skipped, count={}", count);
    }

    private static void skipBackup(Class<? extends BaseEntity> entityClass) {
        // Entries with the same class name are removed before adding, so repeated calls leave one
        // entry per name, even when an entry is a Class from another class loader.
        BackupExcludedEntities.getInstance().getAll().removeIf(existed -> isSameEntity(existed, entityClass));
        BackupExcludedEntities.getInstance().add(entityClass);
        FineLoggerFactory.getLogger().info("dora legacy entity class {} skip backup", entityClass.getName());
    }

    private static void skipMig(Class<? extends BaseEntity> entityClass) {
        // The same remove-then-add step is applied to the migration exclusion list.
        MigrationExcludedEntities.getInstance().getAll().removeIf(existed -> isSameEntity(existed, entityClass));
        MigrationExcludedEntities.getInstance().add(entityClass);
        FineLoggerFactory.getLogger().info("dora legacy entity class {} skip migration", entityClass.getName());
    }

    private static boolean isSameEntity(Class<?> left, Class<?> right) {
        return left.getName().equals(right.getName());
    }
}
