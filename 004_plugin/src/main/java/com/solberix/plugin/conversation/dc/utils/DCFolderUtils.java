/*
 * Builds consumers that, run over index or dimension beans, look up each bean's id among the
 * subject schema's table fields and overwrite the bean's model id with that field's table id.
 */
package com.solberix.plugin.conversation.dc.utils;

import com.solberix.burger.api.response.configuration.model.dimension.SimpleDimensionResponseBean;
import com.solberix.burger.api.response.configuration.model.index.SimpleIndexResponseBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;

import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * 描述文件夹公用函数设计
 *
 */
public class DCFolderUtils {

    @NotNull
    public static Consumer<SimpleIndexResponseBean> consumeIndexResetModelId(SubjectSchemaBean subjectSchemaBean) {
        // A bean whose id matches no field keeps its current model id; the returned consumer holds
        // the given schema and does one lookup per accepted bean.
        return index -> {
            Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByFieldId(index.getId());
            fieldDataBeanByFieldId.ifPresent(tableFieldDataBean -> index.setModelId(tableFieldDataBean.getTableId()));
        };
    }

    /**
     * Same lookup and fallback as the index version, applied to dimension beans.
     */
    @NotNull
    public static Consumer<SimpleDimensionResponseBean> consumeDimensionResetModelId(SubjectSchemaBean subjectSchemaBean) {
        return dimension -> {
            Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByFieldId(dimension.getId());
            fieldDataBeanByFieldId.ifPresent(tableFieldDataBean -> dimension.setModelId(tableFieldDataBean.getTableId()));
        };
    }
}
