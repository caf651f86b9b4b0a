package com.solberix.burger.api.bean.configuration.table.field;

/**
 * Host stand-in: the BI platform's BusinessFieldBean, with only the members the plug-in calls.
 */
public class BusinessFieldBean implements Cloneable {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String transferName;

    public String getTransferName() {
        return transferName;
    }

    public void setTransferName(String transferName) {
        this.transferName = transferName;
    }

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * A copy of the field bean; its values are all immutable, so a shallow copy.
     */
    @Override
    public BusinessFieldBean clone() {
        try {
            return (BusinessFieldBean) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
