package com.fr.stable.db.session;

/**
 * Host stand-in: the BI platform's DAOSessionStore, with only the members the plug-in calls.
 */
public class DAOSessionStore {
}
