/*
 * Builds consumers that copy a table id onto index, dimension or package-optimize beans, taken
 * from the field in one subject schema whose field id equals the bean's own id. Each returned
 * consumer keeps the given schema and is meant to be passed to forEach over a bean list. A bean
 * with no matching field keeps its existing model id.
 */
package com.solberix.plugin.conversation.dc.utils;

import com.solberix.burger.api.request.configuration.packages.item.PackageOptimizeItemBean;
import com.solberix.burger.api.response.configuration.model.BaseResponseBean;
import com.solberix.burger.api.response.configuration.model.dimension.SimpleDimensionResponseBean;
import com.solberix.burger.api.response.configuration.model.index.SimpleIndexResponseBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;

import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class DCFolderUtils {

    @NotNull
    public static Consumer<SimpleIndexResponseBean> consumeIndexResetModelId(SubjectSchemaBean subjectSchemaBean) {
        return index -> {
            // The bean's own id is used as the schema field id, so the reset only happens when
            // index ids and schema field ids share one id space.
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

    public static Consumer<PackageOptimizeItemBean> consumePackageOptimizeItemBean(SubjectSchemaBean subjectSchemaBean) {
        return itemBean -> {
            // Items that are not BaseResponseBean are skipped without change, because setModelId
            // is only reachable through that type; the lookup id is still read through the item
            // interface.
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
