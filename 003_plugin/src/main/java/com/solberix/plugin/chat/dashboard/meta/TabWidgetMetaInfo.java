/*
 * Describes a tab widget as a list of tabs, each naming its widgets by id, and converts it into a
 * search-index entity.
 */
package com.solberix.plugin.chat.dashboard.meta;

import com.solberix.plugin.chat.dashboard.es.mapping.entity.ESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.TabWidgetESEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;
import java.util.stream.Collectors;

@EqualsAndHashCode(callSuper = true)
@Data
public class TabWidgetMetaInfo extends WidgetMetaInfo {

    @Override
    public ESEntity toESEntity() {
        TabWidgetESEntity tabWidgetESEntity = new TabWidgetESEntity();
        tabWidgetESEntity.setName(this.getName());
        // Only each tab's name is copied, so associated widget ids are not indexed; a null tab
        // list throws NullPointerException here.
        tabWidgetESEntity.setTabInfoList(this.getTabInfoList().stream()
                .map(tabInfo -> new TabWidgetESEntity.TabInfo(tabInfo.getTabName()))
                .collect(Collectors.toList()));
        return tabWidgetESEntity;
    }


    private List<TabInfo> tabInfoList;

    @EqualsAndHashCode
    @Data
    public static class TabInfo {
        private String tabName;
        private List<String> associatedWidgetIdList;
    }
}
