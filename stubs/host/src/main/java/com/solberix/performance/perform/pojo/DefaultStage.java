package com.solberix.performance.perform.pojo;

/**
 * Host stand-in: the BI platform's DefaultStage, with only the members the plug-in calls.
 */
public class DefaultStage {
    private Integer engineType;

    public Integer getEngineType() {
        return engineType;
    }
    private String stageName;
    private String fragmentContent;

    public String getStageName() {
        return stageName;
    }

    public String getFragmentContent() {
        return fragmentContent;
    }
}
