package com.solberix.plugin.chat.dashboard.meta;

import lombok.Data;

/**
 * Meta information of one dashboard widget: its id and display name. Each kind of widget
 * (chart, filter, text, tab) adds its own fields and builds its own ES document.
 */
@Data
public abstract class WidgetMetaInfo implements MetaInfo {
	private String id;
	private String name;
}
