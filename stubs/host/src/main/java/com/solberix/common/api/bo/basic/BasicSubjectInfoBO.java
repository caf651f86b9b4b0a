package com.solberix.common.api.bo.basic;

/**
 * Host stand-in: the BI platform's BasicSubjectInfoBO, with only the members the plug-in calls.
 */
public class BasicSubjectInfoBO {
    private final String id;
    private final String name;
    private final String pid;
    private final String creator;
    private final int type;
    private final long createTime;

    public BasicSubjectInfoBO(String id, String name, String pid, String creator, int type, long createTime) {
        this.id = id;
        this.name = name;
        this.pid = pid;
        this.creator = creator;
        this.type = type;
        this.createTime = createTime;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPid() {
        return pid;
    }

    public String getCreator() {
        return creator;
    }

    public int getType() {
        return type;
    }

    public long getCreateTime() {
        return createTime;
    }
}
