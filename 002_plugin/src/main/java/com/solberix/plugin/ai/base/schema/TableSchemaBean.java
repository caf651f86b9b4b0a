package com.solberix.plugin.ai.base.schema;

import java.util.ArrayList;
import lombok.Data;

@Data
public class TableSchemaBean {

    private String tableId;

    private ArrayList<Object> fields;

    private String tableName;

    private String engineType;
}
