package com.solberix.plugin.chat.dashboard.es.mapping.entity;

/**
 * 用于区分一下有ES注解的entity
 */
public interface ESEntity {
}
