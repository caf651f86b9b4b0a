package host;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.data.fusion.api.ModelAttributionService;
import com.solberix.data.fusion.api.burger.bean.attribution.AttributionOperationInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.AttributionResponseBean;
import com.solberix.data.fusion.api.burger.bean.attribution.CombinateAttributionInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.CrossAttributionInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.CombinedAttributionOperationInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.IndexAttributionInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.OperationType;
import com.solberix.data.fusion.api.burger.bean.attribution.SingleAttributionOperationInfoBean;
import com.solberix.foundation.api.bean.publish.PublishStatus;
import com.solberix.data.fusion.api.burger.bean.ModelElementPublishInfoBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Host stand-in: the BI platform's attribution settings of a metric, over the sample data set
 * (host.SampleData). A measure of the sample table is attributed to the table's dimensions along
 * which its rows vary (those holding more than one value), singly and combined; a computed
 * measure decomposes into its formula: one operation over its two operands. An index of the data
 * center (host.SampleDataCenter) is its measure, attributed and decomposed among the package's
 * items (by their item ids). Any other id has no attribution.
 */
public class SampleAttributionService implements ModelAttributionService {

    @Override
    public AttributionResponseBean getIndexAttribution(String indexId, UserAuthority userAuthority) {
        SampleData data = SampleData.get();
        boolean index = data.field(indexId) == null;
        SampleData.Field metric = index ? SampleDataCenter.INSTANCE.field(indexId) : data.field(indexId);
        Function<SampleData.Field, String> id = index ? SampleDataCenter::itemId : SampleData.Field::getId;
        List<ModelElementPublishInfoBean> dimensions = new ArrayList<>();
        if (metric != null && metric.getKind() == SampleData.Kind.MEASURE) {
            for (SampleData.Field field : index ? SampleDataCenter.INSTANCE.items(false) : data.getFields()) {
                Set<Object> values = new HashSet<>();
                data.getRows().forEach(row -> values.add(row[field.getIndex()]));
                if (field.getKind() != SampleData.Kind.MEASURE && values.size() > 1) {
                    dimensions.add(published(id.apply(field)));
                }
            }
        }
        AttributionResponseBean attribution = new AttributionResponseBean();
        attribution.setId(indexId);
        IndexAttributionInfoBean formula = new IndexAttributionInfoBean();
        formula.setOperations(new ArrayList<>());
        if (metric != null && metric.getLeft() != null) {
            formula.getOperations().add(operation(metric, id));
        }
        attribution.setIndexAttribution(formula);
        CombinateAttributionInfoBean single = new CombinateAttributionInfoBean();
        single.setDimensions(dimensions);
        attribution.setDimensionAttribution(single);
        CombinateAttributionInfoBean combined = new CombinateAttributionInfoBean();
        combined.setDimensions(dimensions.size() > 1 ? new ArrayList<>(dimensions) : new ArrayList<>());
        CrossAttributionInfoBean cross = new CrossAttributionInfoBean();
        cross.setCombinations(new ArrayList<>(List.of(combined)));
        attribution.setCrossAttribution(cross);
        return attribution;
    }

    /** A computed measure as the operation of its formula; a column as the single operation of it. */
    private static AttributionOperationInfoBean operation(SampleData.Field field, Function<SampleData.Field, String> id) {
        if (field.getLeft() == null) {
            SingleAttributionOperationInfoBean single = new SingleAttributionOperationInfoBean();
            single.setIndex(published(id.apply(field)));
            return single;
        }
        CombinedAttributionOperationInfoBean combined = new CombinedAttributionOperationInfoBean();
        combined.setLeft(operation(field.getLeft(), id));
        combined.setRight(operation(field.getRight(), id));
        switch (field.getOperator()) {
            case '+':
                combined.setOperationType(OperationType.ADD);
                break;
            case '-':
                combined.setOperationType(OperationType.SUBTRACT);
                break;
            case '*':
                combined.setOperationType(OperationType.MULTIPLY);
                break;
            default:
                combined.setOperationType(OperationType.DIVIDE);
        }
        return combined;
    }

    /** The field (by that id) as a published model element that the user may read. */
    private static ModelElementPublishInfoBean published(String id) {
        ModelElementPublishInfoBean element = new ModelElementPublishInfoBean();
        element.setId(id);
        element.setPublishStatus(PublishStatus.PUBLISH);
        element.setHasAuth(true);
        return element;
    }
}
