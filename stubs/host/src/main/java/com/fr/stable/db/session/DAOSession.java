package com.fr.stable.db.session;

/**
 * Host stand-in: the BI platform's DAOSession, with only the members the plug-in calls.
 */
public class DAOSession {
}
