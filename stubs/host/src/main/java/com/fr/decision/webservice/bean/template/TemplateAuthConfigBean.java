package com.fr.decision.webservice.bean.template;

/**
 * Host stand-in: the BI platform's TemplateAuthConfigBean, with only the members the plug-in calls.
 */
public class TemplateAuthConfigBean {

    private int tempAuthType;

    public int getTempAuthType() {
        return tempAuthType;
    }

    public void setTempAuthType(int tempAuthType) {
        this.tempAuthType = tempAuthType;
    }
}
