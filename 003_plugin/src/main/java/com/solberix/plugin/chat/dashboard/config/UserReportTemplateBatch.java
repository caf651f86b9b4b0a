/*
 * Groups one user's templates in an id-keyed ObjectMapConf map, so that ReportTemplateConfig can
 * store one batch per user id. Adding a template enforces a fixed cap, while lookup and removal go
 * straight to the map.
 */
package com.solberix.plugin.chat.dashboard.config;

import com.fr.config.Identifier;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.ObjectMapConf;
import com.fr.config.utils.UniqueKey;

import java.util.HashMap;
import java.util.Map;

public class UserReportTemplateBatch extends UniqueKey {
    /**
     * A fixed per-user cap, separate from the configurable global maxTemplateCount.
     */
    public static final int MAX_COUNT = 5;

    @Identifier("userReportTemplates")
    private final ObjectMapConf<Map<String, UserReportTemplate>> userReportTemplates =
            Holders.objMap(new HashMap<>(), String.class, UserReportTemplate.class);

    public Map<String, UserReportTemplate> getUserReportTemplates() {
        return userReportTemplates.get();
    }

    public void addOrUpdateUserReportTemplate(String templateId, UserReportTemplate template) {
        // Replacement skips the cap check: with 5 ids stored, updating one succeeds, and a sixth
        // new id throws IllegalStateException.
        if (userReportTemplates.containsKey(templateId)) {
            userReportTemplates.put(templateId, template);
            return;
        }

        if (userReportTemplates.get().size() >= MAX_COUNT) {
            throw new IllegalStateException("user template number out of limit: " + MAX_COUNT);
        }

        userReportTemplates.put(templateId, template);
    }

    public void removeUserReportTemplate(String templateId) {
        userReportTemplates.remove(templateId);
    }

}
