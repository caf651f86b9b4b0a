/*
 * Builds consumers that copy a table id from a subject schema onto response and package beans.
 * Each consumer looks up the bean's own id as a field id in the given schema each time it runs,
 * and sets the bean's model id to that field's table id. When no field matches, the bean is left
 * unchanged. The schema is captured when the consumer is built, so later changes to it are seen by
 * later calls.
 */
package com.solberix.plugin.conversation.dc.utils;

import com.solberix.burger.api.request.configuration.packages.item.PackageItemBean;
import com.solberix.burger.api.response.configuration.model.BaseResponseBean;
import com.solberix.burger.api.response.configuration.model.dimension.SimpleDimensionResponseBean;
import com.solberix.burger.api.response.configuration.model.index.SimpleIndexResponseBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;

import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class DCFolderUtils {


    @NotNull
    public static Consumer<SimpleIndexResponseBean> consumeIndexResetModelId(SubjectSchemaBean subjectSchemaBean) {
        return index -> {
            // The lookup uses the index id as the field id. A match overwrites any existing model
            // id, and a miss keeps the old value.
            Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByFieldId(index.getId());
            fieldDataBeanByFieldId.ifPresent(tableFieldDataBean -> {
                index.setModelId(tableFieldDataBean.getTableId());
            });
        };
    }

    @NotNull
    public static Consumer<SimpleDimensionResponseBean> consumeDimensionResetModelId(SubjectSchemaBean subjectSchemaBean) {
        return dimension -> {
            Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByFieldId(dimension.getId());
            fieldDataBeanByFieldId.ifPresent(tableFieldDataBean -> {
                dimension.setModelId(tableFieldDataBean.getTableId());
            });
        };
    }

    public static Consumer<PackageItemBean> consumePackageOptimizeItemBean(SubjectSchemaBean subjectSchemaBean) {
        return itemBean -> {
            // Package items that are not also BaseResponseBean are skipped silently, because only
            // that type carries a model id to set. The id used for the lookup comes from the item
            // interface, but the write goes through the cast reference.
            if (itemBean instanceof BaseResponseBean) {
                BaseResponseBean baseResponseBean = (BaseResponseBean) itemBean;
                Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByFieldId(itemBean.getId());
                fieldDataBeanByFieldId.ifPresent(tableFieldDataBean -> {
                    baseResponseBean.setModelId(tableFieldDataBean.getTableId());
                });
            }
        };
    }

}
