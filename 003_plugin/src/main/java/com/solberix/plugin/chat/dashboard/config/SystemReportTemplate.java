/*
 * Describes one global report template as four string settings, each kept in a Conf holder and
 * read or written through a plain getter and setter pair. The four are a name plus insight ideas,
 * business knowledge and output requirements. It extends UniqueKey and is the value type of
 * ReportTemplateConfig's globalTemplates map.
 */
package com.solberix.plugin.chat.dashboard.config;

import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.utils.UniqueKey;

public class SystemReportTemplate extends UniqueKey {

    @Identifier("templateName")
    private final Conf<String> templateName = Holders.simple("");
    @Identifier("insightIdeas")
    private final Conf<String> insightIdeas = Holders.simple("");
    @Identifier("businessKnowledge")
    private final Conf<String> businessKnowledge = Holders.simple("");
    @Identifier("outputRequirements")
    private final Conf<String> outputRequirements = Holders.simple("");

    public String getTemplateName() {
        return templateName.get();
    }

    public void setTemplateName(String templateName) {
        this.templateName.set(templateName);
    }

    public String getInsightIdeas() {
        return insightIdeas.get();
    }

    public void setInsightIdeas(String insightIdeas) {
        this.insightIdeas.set(insightIdeas);
    }

    public String getBusinessKnowledge() {
        return businessKnowledge.get();
    }

    public void setBusinessKnowledge(String businessKnowledge) {
        this.businessKnowledge.set(businessKnowledge);
    }

    public String getOutputRequirements() {
        return outputRequirements.get();
    }

    public void setOutputRequirements(String outputRequirements) {
        this.outputRequirements.set(outputRequirements);
    }

}
