package com.fr.stable.db.dao;

/**
 * Host stand-in: the BI platform's DAOContext, with only the members the plug-in calls.
 */
public class DAOContext {
}
