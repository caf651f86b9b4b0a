package com.fr.stable.db.dao;

/**
 * Host stand-in: the BI platform's BaseDAO, with only the members the plug-in calls.
 */
public class BaseDAO<T> {
}
