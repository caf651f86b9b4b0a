package com.fr.stable.db.entity;

/**
 * Host stand-in: the BI platform's BaseEntity_, with only the members the plug-in calls.
 */
public class BaseEntity_ {
}
