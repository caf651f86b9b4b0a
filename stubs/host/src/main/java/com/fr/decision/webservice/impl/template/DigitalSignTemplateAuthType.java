package com.fr.decision.webservice.impl.template;

/**
 * Host stand-in: the BI platform's DigitalSignTemplateAuthType, with only the members the plug-in calls.
 */
public class DigitalSignTemplateAuthType extends TemplateAuthType {

    public static final DigitalSignTemplateAuthType TYPE = new DigitalSignTemplateAuthType();

    private DigitalSignTemplateAuthType() {
        super(1);
    }
}
