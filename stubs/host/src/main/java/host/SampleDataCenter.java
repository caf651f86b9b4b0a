package host;

import com.fanruan.datacenter.provider.api.bean.resource.folder.DCSimpleFolderBean;
import com.fanruan.datacenter.provider.api.bean.resource.model.DCSimpleMetricSetResponseBean;
import com.fanruan.datacenter.provider.api.metricset.MetricSetApiProvider;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetAuthorityCheckRequestBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetAuthorityCheckResponseBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetAuthorityResultBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetDimensionFieldValuesBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetDimensionValuesRequestBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetDimensionValuesResponseBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureBatchRequestBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureBatchResponseBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureResultBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetTableFieldStructureBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetTableStructureBean;
import com.solberix.burger.api.bean.IdNameBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import com.solberix.data.fusion.api.vo.caliber.measure.MeasureCaliberFullVO;
import com.solberix.data.fusion.api.vo.caliber.metric.MetricCaliberFullVO;
import com.solberix.data.fusion.api.vo.dimension.FineDimensionVO;
import com.solberix.data.fusion.api.vo.index.FineIndexVO;
import com.solberix.data.fusion.api.vo.metric.FineMetricFullVO;
import com.solberix.data.fusion.api.vo.metricset.MetricSetFullVO;
import com.solberix.data.fusion.api.vo.metricset.MetricSetVO;
import com.solberix.provider.api.dc.DcIndexDimensionProvider;
import com.solberix.provider.api.dc.structure.DimensionDataInfo;
import com.solberix.provider.api.dc.structure.DimensionInfo;
import com.solberix.provider.api.dc.structure.IndexDimensionInfo;
import com.solberix.provider.api.dc.structure.IndexInfo;
import com.solberix.provider.api.dc.structure.LocationInfo;
import com.solberix.provider.api.dc.structure.PageInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Host stand-in: the platform's data center over the sample data set (host.SampleData). The sample
 * package holds its dimensions and indexes (sample/subject.properties: dc.dimensions, dc.indexes,
 * columns of the sample table, all related to each other; an item's id is the package id and the
 * column), and the data center holds one metric set over the sample table (metricset.id,
 * metricset.name). Values are computed from the rows; a user without rights to the sample data set
 * gets none, and an unknown metric set is answered with the error code NOT_FOUND.
 */
public final class SampleDataCenter implements DcIndexDimensionProvider, MetricSetApiProvider {

    public static final SampleDataCenter INSTANCE = new SampleDataCenter();

    private static final String ROOT = "__root_group__";
    private static final int SEMANTIC_DIMENSION = 1;
    private static final int SEMANTIC_MEASURE = 2;

    /**
     * The engine's index and dimension cells over the items: an item's engine is the direct
     * engine (whose rows are the sample rows), its name is its column's; the cells' other
     * questions get neutral answers.
     */
    public static final CellManager.IndexCell INDEX_CELL = (CellManager.IndexCell) cell(CellManager.IndexCell.class, true);
    public static final CellManager.DimensionCell DIMENSION_CELL = (CellManager.DimensionCell) cell(CellManager.DimensionCell.class, false);
    /**
     * Every item of the data center is published.
     */
    public static final CellManager.PublishCell INDEX_PUBLISH_CELL = indexId -> INSTANCE.item(indexId, true) != null;
    public static final CellManager.PublishCell DIMENSION_PUBLISH_CELL = dimensionId -> INSTANCE.item(dimensionId, false) != null;

    private SampleDataCenter() {
    }

    /**
     * The metric set a user may use (same rule as the metric-set authority check); its engine is
     * the direct engine, whose rows are the sample rows.
     */
    public static final CellManager.MetricSetCell METRIC_SET_CELL = (metricSetId, userAuthority) -> {
        if (unusable(metricSetId, userAuthority) != null) {
            return Optional.empty();
        }
        MetricSetVO metricSet = new MetricSetVO();
        metricSet.setId(metricSetId);
        metricSet.setName(SampleData.get().property("metricset.name"));
        metricSet.setEngineType("direct");
        return Optional.of(metricSet);
    };

    /**
     * The metric set with its metrics: the sample table's measures, each summed, and a computed
     * measure as its formula of the measures it is computed from.
     */
    public static final CellManager.ModelCells MODEL_CELLS = () -> (metricSetId, userAuthority) ->
            METRIC_SET_CELL.getAvailableMetricSet(metricSetId, userAuthority).map(available -> {
                MetricSetFullVO metricSet = new MetricSetFullVO();
                metricSet.setId(available.getId());
                metricSet.setName(available.getName());
                metricSet.setMetrics(new LinkedHashMap<>());
                for (SampleData.Field field : SampleData.get().getFields()) {
                    if (field.getKind() == SampleData.Kind.MEASURE) {
                        FineMetricFullVO metric = new FineMetricFullVO();
                        metric.setId(field.getId());
                        metric.setName(field.getName());
                        metric.setModelField(caliber(field));
                        metricSet.getMetrics().put(field.getId(), metric);
                    }
                }
                return metricSet;
            });

    private static MetricCaliberFullVO caliber(SampleData.Field field) {
        MetricCaliberFullVO caliber = new MetricCaliberFullVO();
        caliber.setName(field.getName());
        caliber.setAggregate(true);
        caliber.setFunctions(new ArrayList<>(Collections.singletonList("SUM")));
        caliber.setParentMeasureMap(new LinkedHashMap<>());
        if (field.getLeft() == null) {
            caliber.setFormula("SUM(" + field.getName() + ")");
            return caliber;
        }
        caliber.setFormula("SUM(" + field.getLeft().getName() + ")" + field.getOperator() + "SUM(" + field.getRight().getName() + ")");
        for (SampleData.Field operand : new SampleData.Field[]{field.getLeft(), field.getRight()}) {
            MeasureCaliberFullVO measure = new MeasureCaliberFullVO();
            measure.setName(operand.getName());
            measure.setFormula("SUM(" + operand.getName() + ")");
            measure.setAggregate(true);
            caliber.getParentMeasureMap().put(operand.getId(), measure);
        }
        return caliber;
    }

    /**
     * The package's indexes, or its dimensions.
     */
    public List<SampleData.Field> items(boolean indexes) {
        List<SampleData.Field> fields = new ArrayList<>();
        for (String column : SampleData.get().property(indexes ? "dc.indexes" : "dc.dimensions").split(",")) {
            fields.add(SampleData.get().field(column.trim()));
        }
        return fields;
    }

    public static String itemId(SampleData.Field field) {
        return SampleData.get().getPackageId() + "." + field.getColumn();
    }

    /**
     * The folders from the root down to the package that holds the items.
     */
    public static IdNameBean[] packagePath() {
        return new IdNameBean[]{new IdNameBean(ROOT, ROOT), new IdNameBean(SampleData.get().getPackageId(), SampleData.get().getPackageName())};
    }

    /**
     * The sample field of an index or dimension of the package; null for any other id.
     */
    public SampleData.Field field(String itemId) {
        return item(itemId, true) != null ? item(itemId, true) : item(itemId, false);
    }

    private SampleData.Field item(String id, boolean index) {
        return items(index).stream().filter(field -> itemId(field).equals(id)).findFirst().orElse(null);
    }

    private static Object cell(Class<?> cellType, boolean indexes) {
        return Proxy.newProxyInstance(cellType.getClassLoader(), new Class<?>[]{cellType}, (proxy, method, args) -> {
            Optional<SampleData.Field> field = Optional.ofNullable(args != null && args.length == 1 && args[0] instanceof String
                    ? INSTANCE.item((String) args[0], indexes) : null);
            switch (method.getName()) {
                case "getEngineType":
                    return field.map(found -> {
                        EngineCellTagVO tag = new EngineCellTagVO();
                        tag.setValue("direct");
                        return tag;
                    });
                case "getIndex":
                    // a measure of the sample table is an index of the engine too, under its field id
                    return field.or(() -> Optional.ofNullable(SampleData.get().field((String) args[0]))
                            .filter(measure -> measure.getKind() == SampleData.Kind.MEASURE)).map(found -> {
                        FineIndexVO index = new FineIndexVO();
                        index.setName(found.getName());
                        return index;
                    });
                case "getDimension":
                    return field.map(found -> {
                        FineDimensionVO dimension = new FineDimensionVO();
                        dimension.setId((String) args[0]);
                        dimension.setName(found.getName());
                        return dimension;
                    });
                default:
                    return NeutralStandIn.neutralValue(method.getReturnType());
            }
        });
    }

    @Override
    public Optional<IndexInfo> getIndex(String indexId) {
        return Optional.ofNullable(item(indexId, true)).map(field -> {
            IndexInfo index = new IndexInfo();
            index.setId(indexId);
            index.setName(field.getName());
            index.setAggregate(true);
            index.setType(SampleEngineTableService.typeCode(field.getKind()));
            return index;
        });
    }

    @Override
    public Optional<DimensionInfo> getDimension(String dimensionId) {
        return Optional.ofNullable(item(dimensionId, false)).map(field -> {
            DimensionInfo dimension = new DimensionInfo();
            dimension.setId(dimensionId);
            dimension.setName(field.getName());
            dimension.setType(SampleEngineTableService.typeCode(field.getKind()));
            return dimension;
        });
    }

    @Override
    public Optional<DimensionDataInfo> getDimensionData(String dimensionId, PageInfo pageInfo, UserAuthority userAuthority) {
        SampleData.Field field = item(dimensionId, false);
        if (field == null || !FineSubjectServiceImpl.mayRead(userAuthority)) {
            return Optional.empty();
        }
        DimensionDataInfo data = new DimensionDataInfo();
        data.setData(SampleData.page(values(field), pageInfo.getPageIndex(), pageInfo.getPageSize()));
        return Optional.of(data);
    }

    /**
     * The distinct values of a column, in ascending order.
     */
    private static List<Object> values(SampleData.Field field) {
        return SampleData.get().query(Collections.singletonList(row -> row[field.getIndex()]), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), 0, true).stream().map(row -> row[0]).collect(Collectors.toList());
    }

    @Override
    public List<IndexDimensionInfo> getAllRelatedIndexDimensions() {
        IndexDimensionInfo related = new IndexDimensionInfo();
        related.setIndex(items(true).stream().map(SampleDataCenter::itemId).collect(Collectors.toList()));
        related.setDimension(items(false).stream().map(SampleDataCenter::itemId).collect(Collectors.toList()));
        return new ArrayList<>(Collections.singletonList(related));
    }

    @Override
    public LocationInfo[] getIndexLocation(String indexId) {
        return location(item(indexId, true));
    }

    @Override
    public LocationInfo[] getDimensionLocation(String dimensionId) {
        return location(item(dimensionId, false));
    }

    /**
     * The path of an item from the root: its folders, then the item itself.
     */
    private static LocationInfo[] location(SampleData.Field field) {
        if (field == null) {
            return new LocationInfo[0];
        }
        List<LocationInfo> path = new ArrayList<>();
        for (IdNameBean folder : packagePath()) {
            path.add(new LocationInfo(folder.getId(), folder.getName()));
        }
        path.add(new LocationInfo(itemId(field), field.getName()));
        return path.toArray(new LocationInfo[0]);
    }

    @Override
    public DCSimpleFolderBean getMetricSetDataCatalogTree(UserAuthority userAuthority) {
        DCSimpleFolderBean root = new DCSimpleFolderBean();
        root.setFolders(new ArrayList<>());
        root.setUsable(true);
        DCSimpleMetricSetResponseBean metricSet = new DCSimpleMetricSetResponseBean();
        metricSet.setId(SampleData.get().property("metricset.id"));
        metricSet.setName(SampleData.get().property("metricset.name"));
        metricSet.setUsable(FineSubjectServiceImpl.mayRead(userAuthority));
        DCSimpleFolderBean.MetricSets metricSets = new DCSimpleFolderBean.MetricSets();
        metricSets.setAvailableModels(new ArrayList<>(Collections.singletonList(metricSet)));
        root.setMetricSets(metricSets);
        return root;
    }

    /**
     * Why the user may not use the metric set: NOT_FOUND, NO_AUTH, or null when it may.
     */
    private static String unusable(String metricSetId, UserAuthority userAuthority) {
        if (!SampleData.get().property("metricset.id").equals(metricSetId)) {
            return "NOT_FOUND";
        }
        return FineSubjectServiceImpl.mayRead(userAuthority) ? null : "NO_AUTH";
    }

    @Override
    public DCMetricSetStructureBatchResponseBean getMetricSetsStructure(DCMetricSetStructureBatchRequestBean request, UserAuthority userAuthority) {
        DCMetricSetStructureBatchResponseBean response = new DCMetricSetStructureBatchResponseBean();
        response.setItems(new ArrayList<>());
        for (String metricSetId : request.getMetricSetIds()) {
            DCMetricSetStructureResultBean result = new DCMetricSetStructureResultBean();
            result.setMetricSetId(metricSetId);
            result.setErrorCode(unusable(metricSetId, userAuthority));
            if (result.getErrorCode() == null) {
                result.setStructure(structure());
            }
            response.getItems().add(result);
        }
        return response;
    }

    /**
     * The metric set: the sample table with its fields, dimensions and dates as dimensions,
     * measures as measures.
     */
    private static DCMetricSetStructureBean structure() {
        SampleData data = SampleData.get();
        DCMetricSetTableStructureBean table = new DCMetricSetTableStructureBean();
        table.setId(data.getTableName());
        table.setName(data.getTableTransferName());
        table.setFields(new ArrayList<>());
        for (SampleData.Field field : data.getFields()) {
            DCMetricSetTableFieldStructureBean tableField = new DCMetricSetTableFieldStructureBean();
            tableField.setId(field.getId());
            tableField.setName(field.getColumn());
            tableField.setAlias(field.getName());
            tableField.setBusinessType(field.getKind() == SampleData.Kind.MEASURE ? SEMANTIC_MEASURE : SEMANTIC_DIMENSION);
            tableField.setFieldType(SampleEngineTableService.typeCode(field.getKind()));
            table.getFields().add(tableField);
        }
        DCMetricSetStructureBean structure = new DCMetricSetStructureBean();
        structure.setName(data.property("metricset.name"));
        structure.setPublishStatus(1);
        structure.setQuerySupported(true);
        structure.setTables(new ArrayList<>(Collections.singletonList(table)));
        return structure;
    }

    @Override
    public DCMetricSetAuthorityCheckResponseBean checkMetricSetsAuthority(DCMetricSetAuthorityCheckRequestBean request, UserAuthority userAuthority) {
        DCMetricSetAuthorityCheckResponseBean response = new DCMetricSetAuthorityCheckResponseBean();
        response.setMetricSets(new ArrayList<>());
        for (String metricSetId : request.getMetricSetIds()) {
            DCMetricSetAuthorityResultBean result = new DCMetricSetAuthorityResultBean();
            result.setMetricSetId(metricSetId);
            result.setErrorCode(unusable(metricSetId, userAuthority));
            result.setUsable(result.getErrorCode() == null);
            response.getMetricSets().add(result);
        }
        return response;
    }

    @Override
    public DCMetricSetDimensionValuesResponseBean getMetricSetDimensionValues(DCMetricSetDimensionValuesRequestBean request, UserAuthority userAuthority) {
        DCMetricSetDimensionValuesResponseBean response = new DCMetricSetDimensionValuesResponseBean();
        response.setFields(new ArrayList<>());
        String unusable = unusable(request.getMetricSetId(), userAuthority);
        for (String fieldId : request.getFieldIds()) {
            DCMetricSetDimensionFieldValuesBean values = new DCMetricSetDimensionFieldValuesBean();
            values.setFieldId(fieldId);
            SampleData.Field field = SampleData.get().field(fieldId);
            values.setErrorCode(unusable != null ? unusable : field == null ? "NOT_FOUND" : null);
            if (values.getErrorCode() == null) {
                values.setValues(SampleData.page(values(field), 1, request.getLimitPerField()));
            }
            response.getFields().add(values);
        }
        return response;
    }
}
