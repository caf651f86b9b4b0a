/*
 * In this stub a bean for an embedded entry's display attributes; setters store values unchecked,
 * so strings start null and the numbers and showTitle start at zero or false.
 */
package com.solberix.dashboard.api.bean.doc.attr;

/**
 * Host stand-in: the BI platform's EmbedEntryAttr, with only the members the plug-in calls.
 */
public class EmbedEntryAttr {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String background;

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    private String entryId;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    private String customField;

    public String getCustomField() {
        return customField;
    }

    public void setCustomField(String customField) {
        this.customField = customField;
    }

    private int embedType;

    public int getEmbedType() {
        return embedType;
    }

    public void setEmbedType(int embedType) {
        this.embedType = embedType;
    }

    private double height;

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    private int width;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    private String mode;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    private boolean showTitle;

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }
}
