/*
 * Turns a text widget's meta information into its search document, taking the name from the base
 * class and adding the widget's own text.
 */
package com.solberix.plugin.chat.dashboard.meta;

import com.solberix.plugin.chat.dashboard.es.mapping.entity.ESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.TextWidgetESEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A text widget of a dashboard and the plain text it shows.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TextWidgetMetaInfo extends WidgetMetaInfo {
	private String text;

	@Override
	public ESEntity toESEntity() {
		// Only the name and the text are copied, so the widget id does not reach the document.
		TextWidgetESEntity textWidgetESEntity = new TextWidgetESEntity();
		textWidgetESEntity.setName(getName());
		textWidgetESEntity.setText(getText());
		return textWidgetESEntity;
	}
}
