package com.solberix.data.fusion.api.burger.bean.directory;

import com.solberix.data.fusion.api.burger.bean.directory.type.DirectoryType;

/**
 * Host stand-in: the BI platform's DirectoryNodeBean, a node of a resource directory tree, with only the members the plug-in calls.
 */
public class DirectoryNodeBean {

    private String id;
    private String name;
    private String pId;
    private long createTime;
    private boolean usable;
    private DirectoryType nodeType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getpId() {
        return pId;
    }

    public void setpId(String pId) {
        this.pId = pId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    public DirectoryType getNodeType() {
        return nodeType;
    }

    public void setNodeType(DirectoryType nodeType) {
        this.nodeType = nodeType;
    }
}
