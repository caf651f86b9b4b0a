package com.fr.config.holder.factory;

/**
 * Host stand-in: the BI platform's Holders, with only the members the plug-in calls.
 */
public class Holders {
}
