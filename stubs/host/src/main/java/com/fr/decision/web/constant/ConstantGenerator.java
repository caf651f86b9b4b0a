package com.fr.decision.web.constant;

/**
 * Host stand-in: the BI platform's ConstantGenerator, with only the members the plug-in calls.
 */
public class ConstantGenerator {
}
