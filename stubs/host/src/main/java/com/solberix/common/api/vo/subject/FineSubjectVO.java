package com.solberix.common.api.vo.subject;

/**
 * Host stand-in: the BI platform's FineSubjectVO, with only the members the plug-in calls.
 */
public class FineSubjectVO {
    private String id;
    private String name;
    private String pid;
    private String creatorId;
    private long initTime;
    private int type;

    public String getId() {
        return id;
    }

    public FineSubjectVO setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public FineSubjectVO setName(String name) {
        this.name = name;
        return this;
    }

    public String getPid() {
        return pid;
    }

    public FineSubjectVO setPid(String pid) {
        this.pid = pid;
        return this;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public FineSubjectVO setCreatorId(String creatorId) {
        this.creatorId = creatorId;
        return this;
    }

    public long getInitTime() {
        return initTime;
    }

    public FineSubjectVO setInitTime(long initTime) {
        this.initTime = initTime;
        return this;
    }

    public int getType() {
        return type;
    }

    public FineSubjectVO setType(int type) {
        this.type = type;
        return this;
    }
}
