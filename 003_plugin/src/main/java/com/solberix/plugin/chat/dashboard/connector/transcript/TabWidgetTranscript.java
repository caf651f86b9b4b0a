/*
 * Models a tab widget: its id and name, plus an ordered list of tabs in which each tab names the
 * widget ids it is linked to. The outer class and the static nested TabInfo follow the same
 * accessor pattern. The outer equals and hashCode reach into each TabInfo through List.equals and
 * List.hashCode, so two tab widgets match only if every tab matches, in order. The lists are kept
 * by reference, so editing one after storing it also changes this object's equality and hash.
 */
package com.solberix.plugin.chat.dashboard.connector.transcript;

import java.util.List;

/**
 * @description: 选项卡控件
 */
public class TabWidgetTranscript {
    /**
     * 选项卡控件id
     */
    private String id;
    /**
     * 选项卡控件名称
     */
    private String name;
    /**
     * 选项卡信息
     */
    private List<TabInfo> tabInfoList;

    /**
     * getter setter
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<TabInfo> getTabInfoList() {
        return tabInfoList;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTabInfoList(List<TabInfo> tabInfoList) {
        this.tabInfoList = tabInfoList;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TabWidgetTranscript)) {
            return false;
        }
        TabWidgetTranscript other = (TabWidgetTranscript) o;
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$id = this.getId();
        Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) {
            return false;
        }
        Object this$name = this.getName();
        Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) {
            return false;
        }
        Object this$tabInfoList = this.getTabInfoList();
        Object other$tabInfoList = other.getTabInfoList();
        // This calls TabInfo.equals for each element, so a difference in one tab's name or id list
        // makes the two widgets unequal.
        if (this$tabInfoList == null ? other$tabInfoList != null : !this$tabInfoList.equals(other$tabInfoList)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof TabWidgetTranscript;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        Object $tabInfoList = this.getTabInfoList();
        // The list hash combines each TabInfo.hashCode in order, so reordering the tabs changes
        // the result even when the same tabs are present.
        result = result * PRIME + ($tabInfoList == null ? 43 : $tabInfoList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "TabWidgetTranscript(id=" + this.getId() + ", name=" + this.getName() + ", tabInfoList=" + this.getTabInfoList() + ")";
    }

    /**
     * TabInfo is static, so it holds no reference to an enclosing TabWidgetTranscript and can be
     * built and compared on its own.
     */
    public static class TabInfo {
        private String tabName;

        /**
         * The ids are plain strings. Nothing here checks that they are unique or that each one
         * names an existing widget.
         */
        private List<String> associatedWidgetIdList;

        /**
         * getter setter
         */
        public String getTabName() {
            return tabName;
        }

        public List<String> getAssociatedWidgetIdList() {
            return associatedWidgetIdList;
        }

        public void setTabName(String tabName) {
            this.tabName = tabName;
        }

        public void setAssociatedWidgetIdList(List<String> associatedWidgetIdList) {
            this.associatedWidgetIdList = associatedWidgetIdList;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof TabInfo)) {
                return false;
            }
            TabInfo other = (TabInfo) o;
            // The reverse canEqual check works as in the outer class: it keeps the comparison
            // symmetric when a subclass narrows canEqual.
            if (!other.canEqual(this)) {
                return false;
            }
            Object this$tabName = this.getTabName();
            Object other$tabName = other.getTabName();
            if (this$tabName == null ? other$tabName != null : !this$tabName.equals(other$tabName)) {
                return false;
            }
            Object this$associatedWidgetIdList = this.getAssociatedWidgetIdList();
            Object other$associatedWidgetIdList = other.getAssociatedWidgetIdList();
            if (this$associatedWidgetIdList == null ? other$associatedWidgetIdList != null : !this$associatedWidgetIdList.equals(other$associatedWidgetIdList)) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof TabInfo;
        }

        @Override
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $tabName = this.getTabName();
            result = result * PRIME + ($tabName == null ? 43 : $tabName.hashCode());
            Object $associatedWidgetIdList = this.getAssociatedWidgetIdList();
            // With both fields null the hash is 1*59+43=102, then 102*59+43=6061.
            result = result * PRIME + ($associatedWidgetIdList == null ? 43 : $associatedWidgetIdList.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // The prefix names the enclosing class, so each tab prints as
            // TabWidgetTranscript.TabInfo inside the outer toString output.
            return "TabWidgetTranscript.TabInfo(tabName=" + this.getTabName() + ", associatedWidgetIdList=" + this.getAssociatedWidgetIdList() + ")";
        }
    }
}
