package com.solberix.provider.api.dc.structure;

/**
 * Host stand-in: the BI platform's LocationInfo, with only the members the plug-in calls.
 */
public class LocationInfo {
    private String id;
    private String name;

    public LocationInfo() {
    }

    public LocationInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
