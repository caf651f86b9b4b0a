/*
 * Lombok data holder carrying a widget id, a widget name and a list of path strings.
 */
package com.solberix.plugin.conversation.api.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SimpleWidgetInfo {
    private String widgetId;
    private String widgetName;
    private List<String> paths;
}
