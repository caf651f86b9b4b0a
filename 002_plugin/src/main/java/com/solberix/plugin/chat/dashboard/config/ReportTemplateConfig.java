/*
 * Persists report templates in two maps: shared system templates keyed by template id, and
 * per-user batches keyed by user id. maxTemplateCount, which defaults to 5, caps how many shared
 * templates can exist. Reads return map contents, and each write runs inside Configurations.update
 * with a worker bound to this class. User templates are grouped in a UserReportTemplateBatch,
 * created on that user's first save.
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

public class ReportTemplateConfig  extends DefaultConfiguration {
    @Identifier("maxTemplateCount")
    private final Conf<Integer> maxTemplateCount = Holders.simple(5);

    @Identifier("globalTemplates")
    private final ObjectMapConf<Map<String, SystemReportTemplate>> globalTemplates = Holders.objMap(new HashMap<>(), String.class, SystemReportTemplate.class);

    @Identifier("userTemplates")
    private final ObjectMapConf<Map<String, UserReportTemplateBatch>> userTemplates = Holders.objMap(new HashMap<>(), String.class, UserReportTemplateBatch.class);

    private static ReportTemplateConfig instance;


    /**
     * Fetches the instance from ConfigContext on the first call and caches it in the static field.
     */
    public static ReportTemplateConfig getInstance(){
        if(instance == null){
            instance = ConfigContext.getConfigInstance(ReportTemplateConfig.class);
        }

        return instance;
    }


    public Map<String, SystemReportTemplate> getGlobalTemplates() {
        // Returns a new HashMap, so callers adding or removing keys do not change the stored map,
        // but the template objects in it are the same references.
        return new HashMap<>(globalTemplates.get());
    }

    public void addOrUpdateTemplate(String templateId, SystemReportTemplate template) {
        Configurations.update(new WorkerAdaptor(ReportTemplateConfig.class) {
            @Override
            public void run() {
                // Replacing an existing id skips the limit check, so templates can still be edited
                // when the cap is reached.
                if(globalTemplates.containsKey(templateId)){
                    globalTemplates.put(templateId, template);
                }else{
                    // Only new ids are counted against the limit. With the default of 5 and five
                    // templates stored, adding a sixth id throws, while updating one of the five
                    // succeeds.
                    if(globalTemplates.get().size() >= maxTemplateCount.get()){
                        throw new IllegalStateException("template number out of limit: " + maxTemplateCount.get());
                    }

                    globalTemplates.put(templateId, template);
                }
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

    public int getMaxTemplateCount(){
        return maxTemplateCount.get();
    }

    /**
     * A user with no batch gets a fresh empty map, so callers never receive null for an unknown
     * user.
     */
    public Map<String, UserReportTemplate> getUserTemplates(String userId) {
        UserReportTemplateBatch templateBatch = userTemplates.get(userId);

        if(templateBatch == null){
            return new HashMap<>();
        }else{
            return templateBatch.getUserReportTemplates();
        }
    }

    public void addOrUpdateUserTemplate(String userId, String templateId, UserReportTemplate template) {
        Configurations.update(new WorkerAdaptor(ReportTemplateConfig.class) {
            @Override
            public void run() {
                UserReportTemplateBatch templateBatch = userTemplates.get(userId);

                // A missing batch is created and registered under the user id before the template
                // is added to it.
                if(templateBatch == null){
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
                UserReportTemplateBatch templateBatch = userTemplates.get(userId);

                // Deleting for a user with no batch does nothing.
                if(templateBatch == null){
                    return;
                }else{
                    templateBatch.removeUserReportTemplate(templateId);
                }
            }
        });
    }
}
