package com.fr.decision.webservice.bean.entry;

/**
 * Host stand-in: the BI platform's EntryBean, with only the members the plug-in calls.
 */
public class EntryBean {

    private String id;

    private String text;

    private String pId;

    /**
     * The kind of entry, e.g. 3 for a directory and 201 for a BI subject.
     */
    private int entryType;

    private long sortIndex;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getpId() {
        return pId;
    }

    public void setpId(String pId) {
        this.pId = pId;
    }

    public int getEntryType() {
        return entryType;
    }

    public void setEntryType(int entryType) {
        this.entryType = entryType;
    }

    public long getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(long sortIndex) {
        this.sortIndex = sortIndex;
    }
}
