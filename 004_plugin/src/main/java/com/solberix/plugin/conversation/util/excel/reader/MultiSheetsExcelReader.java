/*
 * Reads every sheet of one workbook into rows of a given head class, keyed by sheet name. The
 * data, listener and head builder methods set the input, a listener factory and the row type, then
 * read uses those three values. Read first lists the sheets, creates one listener per sheet from
 * the factory, registers each listener on a sheet definition, reads all sheets in a single call,
 * and finally collects each listener's rows. A listener that throws, for example on overflow or a
 * header mismatch, aborts the whole read and no map is returned.
 */
package com.solberix.plugin.conversation.util.excel.reader;

import com.solberix.plugin.conversation.util.excel.listener.BaseReadListener;
import com.fr.third.v2.com.alibaba.excel.EasyExcel;
import com.fr.third.v2.com.alibaba.excel.ExcelReader;
import com.fr.third.v2.com.alibaba.excel.read.metadata.ReadSheet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class MultiSheetsExcelReader<T> {
    private InputStream data;
    /**
     * A supplier rather than a single listener, so each sheet gets a fresh listener and rows from
     * different sheets stay separate.
     */
    private Supplier<BaseReadListener<T>> baseReadListenerSupplier;
    private Class<T> headClass;

    public MultiSheetsExcelReader<T> data(InputStream data) {
        this.data = data;
        return this;
    }

    public MultiSheetsExcelReader<T> listener(Supplier<BaseReadListener<T>> listener) {
        this.baseReadListenerSupplier = listener;
        return this;
    }

    public MultiSheetsExcelReader<T> head(Class<T> headClass) {
        this.headClass = headClass;
        return this;
    }

    public Map<String, List<T>> read() {
        Map<String, List<T>> sheetName2Data = new HashMap<>();
        // Try-with-resources closes the EasyExcel reader even when a listener throws.
        try (ExcelReader excelReader = EasyExcel.read(data).head(headClass).build()) {
            // Used only to learn the sheet names, which are then turned into readable sheet
            // definitions.
            List<ReadSheet> allSheets = excelReader.excelExecutor().sheetList();
            Map<String, BaseReadListener<T>> sheetName2ReadListener = new HashMap<>();
            List<ReadSheet> readSheets = new ArrayList<>();
            for (ReadSheet readSheet : allSheets) {
                BaseReadListener<T> readListener = baseReadListenerSupplier.get();
                ReadSheet sheet = EasyExcel.readSheet(readSheet.getSheetName())
                        .head(headClass)
                        .registerReadListener(readListener).build();
                readSheets.add(sheet);
                sheetName2ReadListener.put(readSheet.getSheetName(), readListener);
            }
            // One call reads all registered sheets, filling each sheet's listener in turn.
            excelReader.read(readSheets);
            for (Map.Entry<String, BaseReadListener<T>> entry : sheetName2ReadListener.entrySet()) {
                // The listener's own list is placed in the map as returned by getData.
                sheetName2Data.put(entry.getKey(), entry.getValue().getData());
            }
        }
        return sheetName2Data;
    }

}
