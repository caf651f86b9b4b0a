/*
 * Describes one user's report template as a name and a content string, each held in a Conf holder
 * with a getter and setter. It extends UniqueKey and is the value stored in each
 * UserReportTemplateBatch map, unlike the four-part SystemReportTemplate.
 */
package com.solberix.plugin.chat.dashboard.config;

import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.utils.UniqueKey;

public class UserReportTemplate extends UniqueKey {

    @Identifier("templateName")
    private final Conf<String> templateName = Holders.simple("");
    @Identifier("content")
    private final Conf<String> content = Holders.simple("");

    public String getTemplateName() {
        return templateName.get();
    }

    public void setTemplateName(String templateName) {
        this.templateName.set(templateName);
    }

    public String getContent() {
        return content.get();
    }

    public void setContent(String content) {
        this.content.set(content);
    }

}
