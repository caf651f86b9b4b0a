package com.fr.collections;

/**
 * Host stand-in: the BI platform's FineCollections, with only the members the plug-in calls.
 */
public class FineCollections {
}
