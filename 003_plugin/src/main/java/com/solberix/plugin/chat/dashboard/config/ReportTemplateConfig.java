/*
 * Stores report templates in one configuration object: a map of global templates capped by
 * maxTemplateCount, and a map from user id to a UserReportTemplateBatch holding that user's own
 * templates. Callers reach it through getInstance. Every write runs inside a Configurations.update
 * worker bound to this class, while reads go to the holders directly. The global cap is read from
 * the stored maxTemplateCount, but the per-user cap is the fixed
 * UserReportTemplateBatch.MAX_COUNT.
 */
package com.solberix.plugin.chat.dashboard.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.ObjectMapConf;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

import java.util.HashMap;
import java.util.Map;

public class ReportTemplateConfig extends DefaultConfiguration {

    /**
     * The default cap of 5 applies only when a new global template id is added; replacing an
     * existing id never checks it.
     */
    @Identifier("maxTemplateCount")
    private final Conf<Integer> maxTemplateCount = Holders.simple(5);
    @Identifier("globalTemplates")
    private final ObjectMapConf<Map<String, SystemReportTemplate>> globalTemplates = Holders.objMap(new HashMap<>(), String.class, SystemReportTemplate.class);
    @Identifier("userTemplates")
    private final ObjectMapConf<Map<String, UserReportTemplateBatch>> userTemplates = Holders.objMap(new HashMap<>(), String.class, UserReportTemplateBatch.class);

    private static ReportTemplateConfig instance;

    /**
     * Fetches the instance from ConfigContext on the first call, then returns the cached static
     * reference on later calls.
     */
    public static ReportTemplateConfig getInstance() {
        if (ReportTemplateConfig.instance == null) {
            ReportTemplateConfig.instance = ConfigContext.getConfigInstance(ReportTemplateConfig.class);
        }
        return ReportTemplateConfig.instance;
    }

    /**
     * Returns a new HashMap built from the stored map, so adding or removing entries on the result
     * leaves the configuration unchanged, though the template objects are the same references.
     */
    public Map<String, SystemReportTemplate> getGlobalTemplates() {
        return new HashMap<>(globalTemplates.get());
    }

    public void addOrUpdateTemplate(String templateId, SystemReportTemplate template) {
        Configurations.update(new WorkerAdaptor(ReportTemplateConfig.class) {
            @Override
            public void run() {
                // An existing id is replaced before the count check. With 5 of 5 stored, updating
                // one of them succeeds while adding a sixth id throws IllegalStateException.
                if (globalTemplates.containsKey(templateId)) {
                    globalTemplates.put(templateId, template);
                    return;
                }

                if (globalTemplates.get().size() >= maxTemplateCount.get()) {
                    throw new IllegalStateException("template number out of limit: " + maxTemplateCount.get());
                }

                globalTemplates.put(templateId, template);
            }
        });
    }

    public void deleteTemplate(String templateId) {
        Configurations.update(new WorkerAdaptor(ReportTemplateConfig.class) {
            @Override
            public void run() {
                globalTemplates.remove(templateId);
            }
        });
    }

    public int getMaxTemplateCount() {
        return maxTemplateCount.get();
    }

    /**
     * A user with no batch gets a fresh empty map; otherwise the batch's own map is returned.
     */
    public Map<String, UserReportTemplate> getUserTemplates(String userId) {
        final UserReportTemplateBatch templateBatch = (UserReportTemplateBatch) userTemplates.get(userId);
        if (templateBatch == null) {
            return new HashMap<>();
        }
        return templateBatch.getUserReportTemplates();
    }

    public void addOrUpdateUserTemplate(String userId, String templateId, UserReportTemplate template) {
        Configurations.update(new WorkerAdaptor(ReportTemplateConfig.class) {
            @Override
            public void run() {
                UserReportTemplateBatch templateBatch = (UserReportTemplateBatch) userTemplates.get(userId);
                // The first template for a user creates and registers an empty batch before adding
                // to it.
                if (templateBatch == null) {
                    templateBatch = new UserReportTemplateBatch();
                    userTemplates.put(userId, templateBatch);
                }
                templateBatch.addOrUpdateUserReportTemplate(templateId, template);
            }
        });
    }

    public void deleteUserTemplate(String userId, String templateId) {
        Configurations.update(new WorkerAdaptor(ReportTemplateConfig.class) {
            @Override
            public void run() {
                final UserReportTemplateBatch templateBatch = (UserReportTemplateBatch) userTemplates.get(userId);
                // For a missing user this does nothing, and removing a user's last template leaves
                // the empty batch stored.
                if (templateBatch != null) {
                    templateBatch.removeUserReportTemplate(templateId);
                }
            }
        });
    }

}
