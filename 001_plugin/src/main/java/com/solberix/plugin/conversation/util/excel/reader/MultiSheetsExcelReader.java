/*
 * Reads every sheet of one workbook in a single pass, giving each sheet its own listener from the
 * supplied factory and returning the rows each listener collected, keyed by sheet name. The fluent
 * setters data, listener and head must be called before read; data is the stream to parse, and
 * head is applied to the workbook and to each sheet.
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
    private Supplier<BaseReadListener<T>> baseReadListenerSupplier;
    private List<List<String>> dynamicHead;

    public MultiSheetsExcelReader<T> data(InputStream data) {
        this.data = data;
        return this;
    }

    public MultiSheetsExcelReader<T> listener(Supplier<BaseReadListener<T>> baseReadListener) {
        this.baseReadListenerSupplier = baseReadListener;
        return this;
    }

    public MultiSheetsExcelReader<T> head(List<List<String>> dynamicHead) {
        this.dynamicHead = dynamicHead;
        return this;
    }

    /**
     * 每次读取一行返回一个map<Integer, String>,其中key为列索引,value为列的值
     * 1. 读取监听器的类型必须继承BaseReadListener
     * 2. 读到到数据必须存放到BaseReadListener的data中
     * <br>
     * <br>
     *
     * @return sheetName -> indexData
     */
    public Map<String, List<T>> read() {
        Map<String, List<T>> sheetName2Data = new HashMap<>();
        // try-with-resources closes the ExcelReader when reading ends or a listener throws; an
        // exception such as a header mismatch or row overflow leaves read with no partial result.
        try (ExcelReader excelReader = EasyExcel.read(data).head(dynamicHead).build();) {
            final List<ReadSheet> allSheets = excelReader.excelExecutor().sheetList();
            Map<String, BaseReadListener<T>> sheetName2ReadListener = new HashMap<>();
            List<ReadSheet> readSheets = new ArrayList<>();
            // A fresh listener per sheet keeps each sheet's rows in a separate data list.
            for (ReadSheet readSheet : allSheets) {
                //1、根据名字创建监听器
                final BaseReadListener<T> readListener = baseReadListenerSupplier.get();
                //2、根据监听器创建ReadSheet
                final ReadSheet sheet = EasyExcel.readSheet(readSheet.getSheetName()).head(dynamicHead).registerReadListener(readListener).build();
                readSheets.add(sheet);
                //3、将sheet名字和监听器绑定
                sheetName2ReadListener.put(readSheet.getSheetName(), readListener);
            }
            //4、将读取到的sheet加入到读取任务中
            excelReader.read(readSheets);
            //5、获取每个sheet的数据
            for (Map.Entry<String, BaseReadListener<T>> entry : sheetName2ReadListener.entrySet()) {
                // The listener's own list is stored, not a copy; a workbook with no sheets returns
                // an empty map.
                sheetName2Data.put(entry.getKey(), entry.getValue().getData());
            }
        }
        return sheetName2Data;
    }
}
