package com.solberix.burger.api.response.configuration.subject;

import com.solberix.burger.api.response.configuration.model.BIBusinessModelCollectionResponseBean;
import com.solberix.burger.api.response.configuration.table.TableCollectionResponseBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's SubjectItemResponseBean, with only the members the plug-in calls.
 */
public class SubjectItemResponseBean {
    private List<String> tableCustomOrder;

    public List<String> getTableCustomOrder() {
        return tableCustomOrder;
    }

    private TableCollectionResponseBean tables;

    public TableCollectionResponseBean getTables() {
        return tables;
    }

    private BIBusinessModelCollectionResponseBean biBusinessModels = new BIBusinessModelCollectionResponseBean();

    public BIBusinessModelCollectionResponseBean getBiBusinessModels() {
        return biBusinessModels;
    }
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTables(TableCollectionResponseBean tables) {
        this.tables = tables;
    }

    public void setTableCustomOrder(List<String> tableCustomOrder) {
        this.tableCustomOrder = tableCustomOrder;
    }
}
