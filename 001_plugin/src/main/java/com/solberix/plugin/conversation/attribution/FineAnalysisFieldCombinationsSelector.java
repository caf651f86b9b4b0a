/*
 * Picks, for every model of the subject schema, up to 10 dimension fields with the fewest distinct
 * values, each as a single-field combination tagged with the model id, without consulting any
 * attribution settings or field scope.
 */
package com.solberix.plugin.conversation.attribution;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.conversation.context.AutoBind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

@AutoBind
public class FineAnalysisFieldCombinationsSelector implements AnalysisFieldCombinationsSelector {

    @Override
    public List<FieldCombination> select(String mainMetricId, String transferModelId, UserAuthority userAuth, SubjectSchemaBean schemaBean, boolean isDCCombined) {
        List<FieldCombination> fieldCombinations = new ArrayList<>();

        List<SubjectModelSchemaBean> models = schemaBean.getModels();
        for (SubjectModelSchemaBean model : models) {
            List<TableFieldDataBean> allFieldsInModel = model.findAllFields();

            // Only dimensions with 3 to 9999 distinct values come back from this call.
            List<DistinctDimensionSize> distinctDimensionSizes = ConversationAttributionUtils.getDistinctDimensionSizes(allFieldsInModel);

            // The sort is stable, so fields with equal counts keep their model order; the limit
            // applies per model, so three models can yield up to 30 combinations.
            List<FieldCombination> fieldCombinationInModel = distinctDimensionSizes.stream()
                    .sorted(Comparator.comparingInt(DistinctDimensionSize::getDistinctSize))//升序排列,即枚举值最少的在最前面
                    .limit(10)//选取前10个
                    .map(DistinctDimensionSize::getField)
                    .map(f -> new FieldCombination(Collections.singletonList(f), model.getModelId()))
                    .collect(Collectors.toList());

            fieldCombinations.addAll(fieldCombinationInModel);
        }

        return fieldCombinations;
    }
}
