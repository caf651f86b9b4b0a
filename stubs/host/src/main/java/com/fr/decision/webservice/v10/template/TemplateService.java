package com.fr.decision.webservice.v10.template;

/**
 * Host stand-in: the BI platform's TemplateService, with only the members the plug-in calls.
 */
public class TemplateService {
}
