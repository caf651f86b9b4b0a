package host;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.data.fusion.api.ModelAttributionService;
import com.solberix.data.fusion.api.burger.bean.attribution.AttributionResponseBean;
import com.solberix.data.fusion.api.burger.bean.attribution.CombinateAttributionInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.CrossAttributionInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.IndexAttributionInfoBean;
import com.solberix.foundation.api.bean.publish.PublishStatus;
import com.solberix.data.fusion.api.burger.bean.ModelElementPublishInfoBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Host stand-in: the BI platform's attribution settings of a metric, over the sample data set
 * (host.SampleData). A measure of the sample table is attributed to the table's dimensions along
 * which its rows vary (those holding more than one value), singly and combined; the data set
 * defines no metric as a formula of others, so no metric decomposes. Any other id has no
 * attribution.
 */
public class SampleAttributionService implements ModelAttributionService {

    @Override
    public AttributionResponseBean getIndexAttribution(String indexId, UserAuthority userAuthority) {
        SampleData data = SampleData.get();
        SampleData.Field metric = data.field(indexId);
        List<ModelElementPublishInfoBean> dimensions = new ArrayList<>();
        if (metric != null && metric.getKind() == SampleData.Kind.MEASURE) {
            for (SampleData.Field field : data.getFields()) {
                Set<Object> values = new HashSet<>();
                data.getRows().forEach(row -> values.add(row[field.getIndex()]));
                if (field.getKind() != SampleData.Kind.MEASURE && values.size() > 1) {
                    ModelElementPublishInfoBean dimension = new ModelElementPublishInfoBean();
                    dimension.setId(field.getId());
                    dimension.setPublishStatus(PublishStatus.PUBLISH);
                    dimension.setHasAuth(true);
                    dimensions.add(dimension);
                }
            }
        }
        AttributionResponseBean attribution = new AttributionResponseBean();
        attribution.setId(indexId);
        IndexAttributionInfoBean formula = new IndexAttributionInfoBean();
        formula.setOperations(new ArrayList<>());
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
}
