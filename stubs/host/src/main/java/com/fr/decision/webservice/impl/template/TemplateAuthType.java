package com.fr.decision.webservice.impl.template;

/**
 * Host stand-in: the BI platform's TemplateAuthType, with only the members the plug-in calls.
 */
public class TemplateAuthType {

    protected final int code;

    protected TemplateAuthType(int code) {
        this.code = code;
    }

    /**
     * The auth type stored under the code: digital signature, or the platform's default
     * authentication for any other code.
     */
    public static TemplateAuthType parse(int code) {
        if (code == DigitalSignTemplateAuthType.TYPE.code) {
            return DigitalSignTemplateAuthType.TYPE;
        }
        return new TemplateAuthType(code);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TemplateAuthType && ((TemplateAuthType) other).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }
}
