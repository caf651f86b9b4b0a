/*
 * Uses reflection to turn arbitrary result objects into the row and meta shapes of the detail
 * query result. convertRow reads field values in the order getDeclaredFields returns them, and the
 * Java reflection API does not promise declaration order.
 */
package com.solberix.plugin.conversation.dto.monitor.result;

import com.fr.log.FineLoggerFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MonitorQueryResultConverter {


    /**
     * Only the class's own declared fields are read, static ones included and inherited ones
     * excluded. setAccessible allows private fields to be read. An access failure is logged and
     * then rethrown unchecked.
     */
    public static MonitorDetailQueryResultDTO.RowData convertRow(Object row) {
        List<Object> list = new ArrayList<>();
        Field[] fields = row.getClass().getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                Object value = field.get(row);
                list.add(value);
            } catch (IllegalAccessException e) {
                FineLoggerFactory.getLogger().error("Convert row data error", e);
                throw new RuntimeException(e);
            }
        }
        MonitorDetailQueryResultDTO.RowData rowData = new MonitorDetailQueryResultDTO.RowData();
        rowData.setData(list);
        return rowData;
    }

    // Walks the declared fields but does not yet build any meta entries, so the list stays empty.
    public static List<MonitorDetailQueryResultDTO.Meta> convertMeta(Object meta) {
        List<MonitorDetailQueryResultDTO.Meta> metas = new ArrayList<>();
        Field[] fields = meta.getClass().getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            String fieldName = field.getName();
            Class<?> fieldType = field.getType();
            if (fieldType.equals(String.class)) {

            }

        }


        return metas;
    }

}
