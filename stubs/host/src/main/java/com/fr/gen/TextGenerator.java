package com.fr.gen;

/**
 * Host stand-in: the BI platform's TextGenerator, with only the members the plug-in calls.
 */
public interface TextGenerator {
}
