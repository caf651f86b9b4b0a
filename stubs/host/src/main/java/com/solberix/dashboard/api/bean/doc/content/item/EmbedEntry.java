package com.solberix.dashboard.api.bean.doc.content.item;

/**
 * Host stand-in: the BI platform's EmbedEntry, with only the members the plug-in calls.
 */
public class EmbedEntry {
}
