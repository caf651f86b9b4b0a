package com.fr.decision.webservice.v10.template;

import com.fr.decision.webservice.bean.template.TemplateAuthConfigBean;

/**
 * Host stand-in: the BI platform's TemplateService, with only the members the plug-in calls.
 */
public class TemplateService {

    private static final TemplateService INSTANCE = new TemplateService();

    private final TemplateAuthConfigBean authConfig = new TemplateAuthConfigBean();

    public static TemplateService getInstance() {
        return INSTANCE;
    }

    /**
     * The platform's template authentication setting; the stand-in keeps the default type.
     */
    public TemplateAuthConfigBean getTemplateAuthConfig() throws Exception {
        return authConfig;
    }
}
