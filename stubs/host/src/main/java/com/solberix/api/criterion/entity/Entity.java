package com.solberix.api.criterion.entity;

/**
 * Host stand-in: the BI platform's Entity, with only the members the plug-in calls.
 */
public class Entity {
}
