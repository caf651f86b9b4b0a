package com.solberix.dashboard.api.response.report.dashboard;

import java.util.List;
import java.util.ArrayList;
/**
 * Host stand-in: the BI platform's DashboardTableInfoResponseBean, with only the members the plug-in calls.
 */
public class DashboardTableInfoResponseBean {
    private String engineType;

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    private List<Field> fields = new ArrayList<>();

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    /**
     * One field of the table.
     */
    public static class Field {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
