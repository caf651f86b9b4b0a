/*
 * Turns a cross-table preview result into column-oriented ChatResultData, with one header cell and
 * one value list per output column. When the table has no column tree and no metric values in the
 * left tree, subtotal subtrees are cut from the left tree and the work is handed to
 * GroupTableResultParser. Otherwise the top (column) tree is flattened into one entry per
 * non-summary leaf path. The left (row) tree is then walked depth-first: each leaf appends the top
 * columns plus its detail metric values, and each parent repeats its text once per row beneath it.
 * Shorter left columns are padded with nulls, rows are collapsed by segments of the metric-name
 * column, and metric-name columns are removed; TopTreeResult carries top columns and metric maps
 * between these steps and is changed by the left-tree steps.
 */
package com.solberix.plugin.ai.base.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.table.CrossTableBean;
import com.solberix.dashboard.api.structure.result.preview.table.CrossTablePreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataSumItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableHeader;
import com.solberix.dashboard.api.structure.result.preview.table.TablePreviewResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.jodd.util.StringUtil;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * 交叉表json转换
 */
@AutoBind
public class CrossTableResultParser implements BIResultParser {

    /**
     * 空维度的id占位符
     */
    private static final String EMPTY_DIM_ID = "__empty_dim_id__";

    /**
     * 小计的id占位符
     */
    private static final String SUMMARY_DIM_ID = "__summary_dim_id__";

    /**
     * 指标名称常量
     */
    private static final String METRIC_NAME = "指标名称";

    /**
     * Resolves which dimension ids hold metric names from the widget configuration, then delegates
     * to the two-argument parse.
     */
    @Override
    public ChatResultData parse(BIResult result, @Nullable WidgetBean widgetBean, Locale language) {
        // A null widgetBean passes the cast, and findMetricId then returns an empty set.
        final Set<String> metricNameIdSet = findMetricId((CrossTableBean) widgetBean);
        return parse(result, metricNameIdSet);
    }

    /**
     * 从交叉表中查找出指标的dimension id
     *
     * @param widgetBean 组件bean
     * @return 指标的dimension id
     */
    private Set<String> findMetricId(final CrossTableBean widgetBean) {
        // No widget or no dimensions gives an empty set, which makes isMetricNameHeader fall back
        // to comparing header text with METRIC_NAME.
        if (widgetBean == null || widgetBean.getDimensions() == null) {
            return Collections.emptySet();
        }
        // Keeps the map keys, which are dimension ids, whose bean has one of the two fixed field
        // ids; null beans are skipped.
        final Set<String> metricNameIdSet = widgetBean.getDimensions().entrySet().stream().filter(
                        entry -> {
                            final WidgetDimensionBean dimensionBean = entry.getValue();
                            if (dimensionBean == null) {
                                return false;
                            }
                            final String fieldId = dimensionBean.getFieldId();
                            return StringUtils.equals(fieldId, "spider_target-name-field-id") || StringUtils.equals(fieldId, "direct_target-name-field-id");
                        }
                ).map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        // More than two matches is only logged; the full set is still returned.
        if (metricNameIdSet.size() > 2) {
            FineLoggerFactory.getLogger().info("[CrossTableResultParser] metric name more than 2");
        }
        return metricNameIdSet;
    }

    /**
     * Entry point without widget information, so metric-name headers are recognised by their text
     * alone.
     */
    public ChatResultData parse(BIResult result) {
        return parse(result, Collections.emptySet());
    }

    /**
     * Runs the pipeline in order: group-table shortcut, top-tree flattening, left-tree assembly
     * and conversion. The cast requires a CrossTablePreviewResult.
     */
    public ChatResultData parse(BIResult result, Set<String> metricNameIdSet) {
        CrossTablePreviewResult crossTablePreviewResult = (CrossTablePreviewResult) result;

        /*
         *  只有行维度时按分组表处理
         */
        if (onlyRowDimension(crossTablePreviewResult)) {
            // Runs before the hand-off so the group parser reads a left tree without subtotal
            // branches.
            convertToGroupTable(crossTablePreviewResult.getLeft());
            return new GroupTableResultParser().parse(crossTablePreviewResult.getLeft());
        }

        // 处理第一行
        TopTreeResult topTreeResult = getTopTreeResult(crossTablePreviewResult.getTop(), metricNameIdSet);

        /*
         * 有行、列维度时，交叉表按列表形式展示
         */
        List<DataCell> finalDataCells = getFinalDataCells(crossTablePreviewResult.getLeft(), topTreeResult, metricNameIdSet);

        // 转换json格式
        return traverseDataCellsToChatResultData(finalDataCells);
    }

    /**
     * 首个子节点是小计时, 清空子节点
     */
    private void convertToGroupTable(TablePreviewResult tablePreviewResult) {
        // An empty or null item list leaves nothing to strip.
        if (!CollectionUtils.isEmpty(tablePreviewResult.getItems())) {
            clearChildren(tablePreviewResult.getItems());
        }
    }

    /**
     * Walks the tree depth-first and tests only the first child of each node for the subtotal id.
     * When it matches, the whole children list is dropped, detail children included, and nothing
     * deeper under that node is visited.
     */
    private void clearChildren(List<TableDataItem> tableDataItems) {
        if (CollectionUtils.isEmpty(tableDataItems))
            return;
        for (TableDataItem tableDataItem : tableDataItems) {
            List<TableDataItem> children = tableDataItem.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                if (SUMMARY_DIM_ID.equals(children.get(0).getdId())) {
                    tableDataItem.setChildren(null);
                } else {
                    clearChildren(children);
                }
            }
        }
    }

    @Override
    public Class<? extends BIResult> getParsedClassType() {
        return CrossTablePreviewResult.class;
    }

    /**
     * 判断交叉表是否只有行维度
     *
     * @param crossTablePreviewResult 交叉表
     * @return 是否只有行维度
     */
    private boolean onlyRowDimension(CrossTablePreviewResult crossTablePreviewResult) {
        // top的items和head都为空
        boolean emptyTopTree = CollectionUtils.isEmpty(crossTablePreviewResult.getTop().getItems()) &&
                CollectionUtils.isEmpty(crossTablePreviewResult.getTop().getHeader());
        // 指标列是否为空
        boolean emptyMetric = isMetricEmpty(crossTablePreviewResult.getLeft());
        // Both conditions are required: a table with no column tree but with metric values at its
        // left leaves still takes the cross-table path.
        return emptyTopTree && emptyMetric;
    }

    /**
     * 指标为空
     */
    private boolean isMetricEmpty(TablePreviewResult tablePreviewResult) {
        // An empty left tree counts as not empty of metrics, which keeps onlyRowDimension false.
        if (!CollectionUtils.isEmpty(tablePreviewResult.getItems())) {
            TableDataItem rootItem = tablePreviewResult.getItems().get(0);
            // Follows only the first child at each level down to a leaf, and that leaf's values
            // decide for the whole tree. Example: root, then East, then A with no values gives
            // true.
            while (rootItem.getChildren() != null && !rootItem.getChildren().isEmpty()) {
                rootItem = rootItem.getChildren().get(0);
            }
            return CollectionUtils.isEmpty(rootItem.getValues());
        }
        return false;
    }

    /**
     * 得到第一行数据
     */
    private static TopTreeResult getTopTreeResult(final TablePreviewResult tablePreviewResult, final Set<String> metricIdSet) {
        // id -> name
        LinkedHashMap<String, String> topTreeFieldMap = new LinkedHashMap<>();
        // Metric dId to metric text, gathered from values in the top tree. It is also appended to
        // topTreeFieldMap, so metric columns come after the header columns.
        LinkedHashMap<String, String> metricFiledMap = new LinkedHashMap<>();
        // Fills both maps and returns the dIds of top headers that name metrics, in header order.
        List<String> metricNameDIdList = getTopAllFields(tablePreviewResult, topTreeFieldMap, metricFiledMap, metricIdSet);

        // 初始化第一行，每一列的name名称
        List<DataCell> topResultCells = new ArrayList<>();
        // One output column per field, in map order: header fields first, then metric fields.
        for (Map.Entry<String, String> entry : topTreeFieldMap.entrySet()) {
            topResultCells.add(new DataCell(entry.getKey(), entry.getValue(), new ArrayList<>()));
        }
        // Adds one entry to every column per non-summary leaf path of the top tree, so all columns
        // end with the same length.
        getTopTreeData(tablePreviewResult, topTreeFieldMap, topResultCells);
        // Metric columns are emptied so that merging top data into rows adds nothing to them;
        // their values come from the left-tree leaves instead.
        clearMetricData(topResultCells, metricFiledMap);

        // The metric-name list is a mutable ArrayList; getMetricFieldInLineDimensionIfNeeded later
        // inserts into it.
        return new TopTreeResult(topResultCells, metricFiledMap, metricNameDIdList);
    }

    /**
     * 获取第一行的字段和指标字段
     */
    private static List<String> getTopAllFields(TablePreviewResult tablePreviewResult, LinkedHashMap<String, String> topTreeFieldMap,
                                                LinkedHashMap<String, String> metricFiledMap, final Set<String> metricIdSet) {
        final List<String> metricNamesDIdList = new ArrayList<>();
        // A non-empty id set from the widget replaces matching by header text.
        final boolean useMetricIdSet = CollectionUtils.isNotEmpty(metricIdSet);
        // 得到第一行的维度字段
        for (TableHeader header : tablePreviewResult.getHeader()) {
            // A dId is recorded only the first time it appears, so repeated headers do not
            // duplicate the metric-name entry.
            if (isMetricNameHeader(header, useMetricIdSet, metricIdSet) && !topTreeFieldMap.containsKey(header.getdId())) {
                metricNamesDIdList.add(header.getdId());
            }
            // A repeated dId keeps its first position in the LinkedHashMap but takes the latest
            // text.
            topTreeFieldMap.put(header.getdId(), header.getText());
        }

        // 得到指标字段
        for (TableDataItem item : tablePreviewResult.getItems()) {
            // Metric fields are read from every top root and its whole subtree.
            getTopMetricFields(item, metricFiledMap);
        }
        // Metric entries go after the header entries. A metric dId equal to a header dId
        // overwrites that header's text in place instead.
        topTreeFieldMap.putAll(metricFiledMap);

        return metricNamesDIdList;
    }

    private static boolean isMetricNameHeader(final TableHeader header, final boolean useMetricIdSet, final Set<String> metricIdSet) {
        if (useMetricIdSet) {
            return metricIdSet.contains(header.getdId());
        }
        // Fallback when no ids are known: exact match with the METRIC_NAME constant.
        return StringUtils.equals(header.getText(), METRIC_NAME);
    }

    /**
     * Collects metric fields from node values recursively. A value with both dId and text is added
     * with putIfAbsent. The first value lacking either makes the node's own dId and text a metric
     * field, overwriting any earlier entry, and ends the scan of that node's values; its children
     * are still visited.
     */
    private static void getTopMetricFields(TableDataItem node, Map<String, String> metricFiledMap) {
        if (node == null) {
            return;
        }
        if (node.getValues() != null) {
            for (TableDataSumItem v : node.getValues()) {
                if (StringUtil.isNotEmpty(v.getdId()) && StringUtil.isNotEmpty(v.getText())) {
                    metricFiledMap.putIfAbsent(v.getdId(), v.getText());
                } else {
                    metricFiledMap.put(node.getdId(), node.getText());
                    break;
                }
            }
        }
        if (node.getChildren() != null) {
            for (TableDataItem child : node.getChildren()) {
                getTopMetricFields(child, metricFiledMap);
            }
        }
    }

    /**
     * Each root starts with an empty row map, so values from one root never reach another.
     */
    private static void getTopTreeData(TablePreviewResult tablePreviewResult, LinkedHashMap<String, String> topTreeFieldMap, List<DataCell> topResultCells) {
        for (TableDataItem item : tablePreviewResult.getItems()) {
            traverseTopTree(item, new HashMap<>(), topTreeFieldMap, topResultCells);
        }
    }

    /**
     * Depth-first walk that carries the dimension values seen on the path from the root, storing
     * only nodes whose dId is a known column, by their formatted text. Example: root 2023 with
     * children Q1 and Q2 gives the year column [2023, 2023] and the quarter column [Q1, Q2].
     */
    private static void traverseTopTree(TableDataItem node, Map<String, Object> currentRow,
                                        LinkedHashMap<String, String> topTreeFieldMap, List<DataCell> topResultCells) {
        if (node == null) {
            return;
        }
        if (node.getdId() != null && topTreeFieldMap.containsKey(node.getdId())) {
            currentRow.put(node.getdId(), node.getFormatText());
        }
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            // At a leaf every column gets exactly one entry; columns not on this path get null,
            // which keeps all columns aligned.
            for (DataCell cell : topResultCells) {
                Object v = currentRow.get(cell.getDId());
                cell.getData().add(v);
            }
        } else {
            for (TableDataItem child : node.getChildren()) {
                // Subtotal children are skipped, so subtotal columns never become entries.
                if (!SUMMARY_DIM_ID.equals(child.getdId())) {
                    // Each child gets a copy of the path map, so siblings do not overwrite each
                    // other's values.
                    traverseTopTree(child, new HashMap<>(currentRow), topTreeFieldMap, topResultCells);
                }
            }
        }
    }

    /**
     * The cells themselves stay, so metric columns remain in the header list with empty data.
     */
    private static void clearMetricData(List<DataCell> topResultCells, LinkedHashMap<String, String> metricFiledMap) {
        topResultCells.stream()
                .filter(cell -> metricFiledMap.containsKey(cell.getDId()))
                .forEach(cell -> cell.getData().clear());
    }

    /**
     * Builds the final columns: left dimension headers first, then copies of the top columns. The
     * left-tree walk fills them, and they are then compressed by metric-name segments.
     */
    private static List<DataCell> getFinalDataCells(TablePreviewResult tablePreviewResult, TopTreeResult topTreeResult,
                                                    final Set<String> metricIdSet) {
        // Left header dId to text, without the empty-dimension placeholder.
        LinkedHashMap<String, String> leftFieldMap = new LinkedHashMap<>();
        // Filled only when the left headers contain metric names; in that case it replaces the top
        // tree's metric map.
        LinkedHashMap<String, String> metricFieldMap = new LinkedHashMap<>();

        // 收集左侧字段，并找出指标名称的dId
        final List<String> metricNameDIdList = collectLeftFields(tablePreviewResult, leftFieldMap, metricIdSet);
        // 左侧存在指标名称时 去左侧树中找指标字段
        getMetricFieldInLineDimensionIfNeeded(tablePreviewResult, topTreeResult, metricNameDIdList, metricFieldMap);
        // top树为空时 需要去左侧维度部分去找指标字段
        if (topTreeResult.isEmpty()) {
            // Runs only when the top produced no columns and no metric-name ids. Metric dIds are
            // then taken from the values of the first left leaf, with "--" as their text.
            findMetricIfEmptyTopTree(tablePreviewResult, topTreeResult, metricFieldMap);
        }

        // Fresh cells with empty data. copyWithEmptyData below gives the top columns new lists
        // too, so the TopTreeResult's own lists can be merged again for every left leaf.
        List<DataCell> finalDataCells = createDataCellsFromFieldMap(leftFieldMap);
        // 复制top层指标字段，仅结构
        copyWithEmptyData(finalDataCells, topTreeResult.getDataCells());
        // Fills every column row by row; the shape of the left tree decides the row count.
        assembleFinalDataCells(tablePreviewResult, topTreeResult, leftFieldMap, finalDataCells);

        // 压缩指标名称，这里以指标名称的格式为准去压维度
        compressByMetricSegments(finalDataCells, topTreeResult.getMetricNameDId(), topTreeResult.getMetricFiledMap().keySet(), new ArrayList<>(topTreeResult.getMetricFiledMap().values()));
        return finalDataCells;
    }

    private static List<String> collectLeftFields(TablePreviewResult tablePreviewResult, Map<String, String> fieldMap,
                                                  final Set<String> metricIdSet) {
        final List<String> metricNameList = new ArrayList<>();
        final boolean useMetricIdSet = CollectionUtils.isNotEmpty(metricIdSet);
        for (TableHeader header : tablePreviewResult.getHeader()) {
            // Skips the placeholder and duplicate dIds. Here the first text for a dId wins, unlike
            // in getTopAllFields.
            if (!header.getdId().equals(EMPTY_DIM_ID) && !fieldMap.containsKey(header.getdId())) {
                if (isMetricNameHeader(header, useMetricIdSet, metricIdSet)) {
                    // Metric-name headers stay as columns until compressByMetricSegments removes
                    // them at the end.
                    metricNameList.add(header.getdId());
                }
                fieldMap.put(header.getdId(), header.getText());
            }
        }
        return metricNameList;
    }

    private static void getMetricFieldInLineDimensionIfNeeded(TablePreviewResult tablePreviewResult, TopTreeResult topTreeResult,
                                                              final List<String> metricNameDIdList, LinkedHashMap<String, String> metricFieldMap) {
        // When left headers name metrics, metric fields are read from the left tree and those
        // metric-name dIds are put in front of the top ones. The top's metric map is then replaced
        // by the left-derived one.
        if (CollectionUtils.isNotEmpty(metricNameDIdList)) {
            findMetricDIdAndAddMetricFieldToDataCell(tablePreviewResult, metricNameDIdList, metricFieldMap);
            // Inserted at index 0, so compressByMetricSegments handles the left metric-name
            // columns before the top ones.
            topTreeResult.getMetricNameDId().addAll(0, metricNameDIdList);
            topTreeResult.setMetricFiledMap(metricFieldMap);
        }

        /*
         * top层中没有的指标字段
         *  将指标的数据结构补全，并初始化
         * */
        List<DataCell> dataCells = topTreeResult.getDataCells();
        // dIds that already have a top column. A metric field found on the left gets a new empty
        // column only when its dId is missing here.
        Set<String> existedDidSet = dataCells
                .stream()
                .filter(Objects::nonNull)
                .map(DataCell::getDId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        for (Map.Entry<String, String> entry : metricFieldMap.entrySet()) {
            String dId = entry.getKey();
            String text = entry.getValue();
            if (existedDidSet.contains(dId)) {
                continue;
            }
            DataCell cell = new DataCell(dId, text, new ArrayList<>());
            dataCells.add(cell);
        }
    }

    /**
     * 查找左部纬度指标并解析出指标字段
     *
     * @param tablePreviewResult 表格维度
     * @param metricNameDIdList  指标名称的dId
     * @param metricFiledMap     指标字段
     */
    private static void findMetricDIdAndAddMetricFieldToDataCell(
            final TablePreviewResult tablePreviewResult,
            final List<String> metricNameDIdList,
            final Map<String, String> metricFiledMap) {
        final List<TableDataItem> rootItems = tablePreviewResult.getItems();
        if (CollectionUtils.isEmpty(rootItems)) {
            return;
        }
        // Across all matched nodes, the first text seen for a dId wins.
        final Set<String> existed = new HashSet<>();
        // Only the shallowest level with a match is used; see findAllNodesByDId.
        final List<TableDataItem> matchedNodes = findAllNodesByDId(rootItems, metricNameDIdList);
        for (TableDataItem found : matchedNodes) {
            final String metricText = found.getText();
            final List<TableDataItem> children = found.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }
            // 尝试找到所有与 metricText 相等的孩子们
            final List<TableDataItem> matchedMetric = findMetricByText(children, metricText);
            // Prefers descendants whose text equals the metric-name node's text. If there are
            // none, all direct children are taken as metric fields.
            final List<TableDataItem> toAdd = !matchedMetric.isEmpty() ? matchedMetric : children;
            for (TableDataItem child : toAdd) {
                final String childDId = child.getdId();
                if (existed.contains(childDId)) {
                    continue;
                }
                metricFiledMap.put(childDId, child.getText());
                existed.add(childDId);
            }
        }
    }

    /**
     * 在树形结构的列表中递归查找所有文本等于要查找的文本的节点
     *
     * @param items      当前节点列表
     * @param targetText 要查找的节点文本
     * @return 所有匹配的节点
     */
    private static List<TableDataItem> findMetricByText(List<TableDataItem> items, String targetText) {
        // Pre-order search over the whole subtree. A matching node's descendants are searched too,
        // so nested matches are all returned.
        List<TableDataItem> result = new ArrayList<>();
        if (items == null || targetText == null) {
            return result;
        }
        for (TableDataItem item : items) {
            if (item == null) {
                continue;
            }
            if (targetText.equals(item.getText())) {
                result.add(item);
            }
            List<TableDataItem> children = item.getChildren();
            if (children != null && !children.isEmpty()) {
                result.addAll(findMetricByText(children, targetText));
            }
        }
        return result;
    }

    /**
     * 在树形结构的列表中递归查找所有dId等于要查找的dIds的节点
     *
     * @param items        当前节点列表
     * @param targetDIdList 要查找的节点dId
     * @return 所有匹配的节点
     */
    private static List<TableDataItem> findAllNodesByDId(List<TableDataItem> items, List<String> targetDIdList) {

        if (CollectionUtils.isEmpty(items) || CollectionUtils.isEmpty(targetDIdList)) {
            return new ArrayList<>();
        }

        // Matches come from a single level. If any node at the current level matches, only those
        // nodes are returned. Otherwise the children of each node are searched in turn, stopping
        // at the first subtree that yields a match. Example: no root matches, none under root A,
        // two under root B gives those two, and root C is never searched.
        final List<TableDataItem> result = new ArrayList<>();
        // 先在当前层级查找
        boolean foundInThisLevel = false;
        for (TableDataItem item : items) {
            if (item == null) {
                continue;
            }
            if (targetDIdList.contains(item.getdId())) {
                result.add(item);
                foundInThisLevel = true;
            }
        }
        // 如果在当前层级找到了，就不再向下递归
        if (foundInThisLevel) {
            return result;
        }
        // 当前层级没有找到，则向下递归
        for (TableDataItem item : items) {
            List<TableDataItem> children = item.getChildren();
            if (children != null && !children.isEmpty()) {
                result.addAll(findAllNodesByDId(children, targetDIdList));
                // 找到匹配节点后不再查找其余节点
                if (!result.isEmpty()) {
                    break;
                }
            }
        }
        return result;
    }

    private static void findMetricIfEmptyTopTree(TablePreviewResult tablePreviewResult, TopTreeResult topTreeResult,
                                                 LinkedHashMap<String, String> metricFieldMap) {
        if (!CollectionUtils.isEmpty(tablePreviewResult.getItems())) {
            /*
             * 从items根节点开始，沿第一个子节点下钻
             * 一直下钻到values有数据的那一层
             * 这一层的values即为指标
             * */
            final List<TableDataItem> rootItems = tablePreviewResult.getItems();
            // Descends along first children until reaching a level whose first item has values.
            traverseLeftTreeToFindMetric(rootItems, topTreeResult, metricFieldMap);
        }
    }

    private static void traverseLeftTreeToFindMetric(List<TableDataItem> items, TopTreeResult topTreeResult,
                                                     LinkedHashMap<String, String> metricFieldMap) {

        // Recurses while the first item has no values; the first item that has values supplies the
        // metric dIds.
        if (CollectionUtils.isNotEmpty(items) && CollectionUtils.isEmpty(items.get(0).getValues())) {
            final List<TableDataItem> children = items.get(0).getChildren();
            traverseLeftTreeToFindMetric(children, topTreeResult, metricFieldMap);
        } else {
            // 该纬度下对应的指标存在于列中
            final List<TableDataSumItem> values = items.get(0).getValues();
            for (TableDataSumItem item : values) {
                final String dId = item.getdId();
                // Placeholder text; these columns are matched only by dId.
                final String text = "--";
                // 为指标字段设置空白值，此时这个值无意义
                metricFieldMap.put(dId, text);
                // Added directly to the top columns, so copyWithEmptyData later creates matching
                // final columns for them.
                topTreeResult.getDataCells().add(new DataCell(dId, text, new ArrayList<>()));
                // Sets the same map object on each pass, so passes after the first change nothing.
                topTreeResult.setMetricFiledMap(metricFieldMap);
            }
        }
    }

    // 初始化左侧维度结构（仅表头）
    private static List<DataCell> createDataCellsFromFieldMap(LinkedHashMap<String, String> fieldMap) {
        List<DataCell> dataCells = new ArrayList<>();
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            DataCell cell = new DataCell(entry.getKey(), entry.getValue(), new ArrayList<>());
            dataCells.add(cell);
        }
        return dataCells;
    }

    /**
     * 初始化结果数据，仅表头
     *
     * @param target 目标数据结果表头
     * @param source TOP树的表头结果
     */
    private static void copyWithEmptyData(List<DataCell> target, List<DataCell> source) {
        // Copies only dId and text; every data list is new and empty.
        for (DataCell cell : source) {
            DataCell newCell = new DataCell(cell.getDId(), cell.getText(), new ArrayList<>());
            target.add(newCell);
        }
    }

    private static void assembleFinalDataCells(TablePreviewResult tablePreviewResult, TopTreeResult topTreeResult, LinkedHashMap<String, String> fieldMap, List<DataCell> finalDataCells) {
        if (CollectionUtils.isEmpty(tablePreviewResult.getItems())) {
            return;
        }
        // Only the children of the first left root are walked.
        for (TableDataItem item : tablePreviewResult.getItems().get(0).getChildren()) {
            // Subtotal branches at this level are skipped only when the left side has headers.
            if (!CollectionUtils.isEmpty(tablePreviewResult.getHeader()) && SUMMARY_DIM_ID.equals(item.getdId())) {
                continue;
            }
            traverseLeftTree(item, fieldMap, topTreeResult, finalDataCells);
        }
    }

    /**
     * 拼装左侧维度
     *
     * @param node            左侧节点树
     * @param fieldMap        左侧树各节点信息
     * @param topTreeResult   TOP树各指标的信息
     * @param finalDataCells  最终结果（左侧结构）
     * @return 生成的数据行数
     */
    private static int traverseLeftTree(TableDataItem node, LinkedHashMap<String, String> fieldMap, TopTreeResult topTreeResult, List<DataCell> finalDataCells) {
        if (node == null) {
            return 0;
        }

        // A node with values is a row leaf. It appends the top columns and its metric values, then
        // reports how many rows it added. Its own text is not appended here; the parent appends
        // parent text after its children return.
        if (node.getValues() != null && !node.getValues().isEmpty()) {

            /*
             * 没有指标字段时，直接合并top树的数据
             * */
            final boolean hasMetric = topTreeResult.getMetricFiledMap() != null && !topTreeResult.getMetricFiledMap().isEmpty();
            // Without metric fields every top column is copied once. The row count is the length
            // of the first top column, or 1 when that column is empty.
            if (!hasMetric) {
                mergeDataByDid(finalDataCells, topTreeResult.getDataCells());
                return topTreeResult.dataCells.get(0).getData().isEmpty() ? 1 : topTreeResult.dataCells.get(0).getData().size();
            }

            /*
             * 过滤掉小计和总计，只拿取明细层的数据
             * */
            final boolean hasRowDimension = !fieldMap.isEmpty();
            // Only detail values count; a leaf with none adds no rows and returns 0.
            List<TableDataSumItem> detailValues = node.getValues()
                    .stream()
                    .filter(item -> isDetailValue(item, hasRowDimension))
                    .collect(Collectors.toList());

            if (detailValues.isEmpty()) {
                return 0;
            }
            // Top dimension columns are appended first. Metric columns in the top were emptied, so
            // they get values only from the loop below.
            mergeDataByDid(finalDataCells, topTreeResult.getDataCells());

            // Each detail value goes to the column with its dId, in value order. Example: top year
            // column [2023, 2024] with values sales 10 and 12 appends 2023, 2024 to year and 10,
            // 12 to sales, and returns 2.
            for (TableDataSumItem currentItem : detailValues) {
                finalDataCells.stream()
                        .filter(cell -> cell.getDId().equals(currentItem.getdId()))
                        .forEach(cell -> cell.getData().add(currentItem.getFormatText()));
            }
            // The count is read from the first top column, not from detailValues.
            return topTreeResult.dataCells.get(0).getData().isEmpty() ? 1 : topTreeResult.dataCells.get(0).getData().size();
        }

        // Inner node: its row count is the sum of its children's counts.
        int resTimes = 0;
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            for (TableDataItem child : node.getChildren()) {
                resTimes += traverseLeftTree(child, fieldMap, topTreeResult, finalDataCells);
            }
        }

        // Repeats the node's formatted text once per row beneath it. Example: region East over 3
        // rows appends East three times to the region column.
        for (int i = 0; i < resTimes; i++) {
            finalDataCells.stream()
                    .filter(cell -> cell.getDId().equals(node.getdId()))
                    .forEach(cell -> cell.getData().add(node.getFormatText()));
        }

        // Pads deeper left columns that got fewer entries in this branch.
        assembleNullData(node, fieldMap, finalDataCells, resTimes);
        return resTimes;
    }

    private static boolean isDetailValue(final TableDataSumItem item, final boolean hasRowDimension) {
        // A value lacking either sum info is never a detail value.
        if (item == null || item.getColSumInfo() == null || item.getRowSumInfo() == null) {
            return false;
        }
        boolean notColumnSummary = !item.getColSumInfo().isInnerSum() && !item.getColSumInfo().isTotalSum();
        // Row sum flags matter only when the left side has dimension fields; with an empty
        // fieldMap a row-summary value still counts as detail.
        boolean notRowSummary = !hasRowDimension || (!item.getRowSumInfo().isInnerSum() && !item.getRowSumInfo().isTotalSum());
        return notColumnSummary && notRowSummary;
    }

    /**
     * source合并到target，
     * 一般source是指标，所以需要对齐已下钻数据的行数
     * 通过DId进行对应的合并
     *
     * @param target 目标结果集
     * @param source top树的第一行交叉数据结果
     */
    private static void mergeDataByDid(final List<DataCell> target, final List<DataCell> source) {

        // Nothing is merged when either side is empty.
        if (CollectionUtils.isEmpty(target) || CollectionUtils.isEmpty(source)) {
            return;
        }

        // When source dIds repeat, the first list is used.
        final Map<String, List<Object>> sourceMap = new HashMap<>();
        for (DataCell cell : source) {
            sourceMap.putIfAbsent(cell.getDId(), cell.getData());
        }

        for (DataCell targetCell : target) {
            final List<Object> sourceData = sourceMap.get(targetCell.getDId());
            if (sourceData != null) {
                // Appends the whole source column. Target columns without a source counterpart,
                // such as left dimensions, stay unchanged.
                targetCell.getData().addAll(sourceData);
            }
        }
    }

    /**
     * 为当前节点之后的维度列补齐空数据
     *
     * @param node           当前左侧节点
     * @param fieldMap       左侧维度字段
     * @param finalDataCells 最终结果（左侧结构）
     * @param resTimes       当前节点生成的行数
     */
    private static void assembleNullData(TableDataItem node, LinkedHashMap<String, String> fieldMap, List<DataCell> finalDataCells, int resTimes) {
        // Null and subtotal nodes add no padding.
        if (node.getdId() == null || SUMMARY_DIM_ID.equals(node.getdId())) {
            return;
        }

        boolean start = false;
        // The node's own column gives the reference length.
        DataCell processedDataCell = finalDataCells.stream().filter(cell -> cell.getDId().equals(node.getdId())).findFirst().orElse(null);
        // Walks left fields in header order and pads only those after the node's field, adding
        // resTimes nulls to each one shorter than the node's column. Example: node column has 5
        // entries, a deeper column 3, resTimes 2, so two nulls are added to reach 5.
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            String dId = entry.getKey();
            if (dId.equals(node.getdId())) {
                start = true;
                continue;
            }
            if (start && processedDataCell != null) {
                finalDataCells.stream()
                        .filter(cell -> cell.getDId().equals(dId))
                        .forEach(cell -> {
                            if (cell.getData().size() < processedDataCell.getData().size()) {
                                for (int i = 0; i < resTimes; i++) {
                                    cell.getData().add(null);
                                }
                            }
                        });
            }
        }
    }

    /**
     * 按指标名称的分段将相同颗粒度的数据合并，并移除指标名称列
     * @param finalDataCells 最终数据
     * @param metricNameDIdList 指标名称的dId
     * @param metricId 指标字段的dId
     * @param metricNameList 指标字段的名称
     */
    private static void compressByMetricSegments(final List<DataCell> finalDataCells,
                                                 final List<String> metricNameDIdList,
                                                 final Set<String> metricId,
                                                 final List<String> metricNameList) {
        // With no metric fields there is nothing to compress, and metric-name columns stay.
        if (finalDataCells == null || CollectionUtils.isEmpty(metricNameList)) {
            return;
        }
        // Number of metric fields, used to turn each segment length into a count of rows to keep.
        int metricNum = metricNameList.size();

        List<String> unique = new ArrayList<>();
        List<Integer> weight = new ArrayList<>();
        // Groups consecutive metric names. Example: [Sales, Sales, Profit] gives unique [Sales,
        // Profit] and weight [2, 1].
        setUniqueAndWeight(metricNameList, unique, weight);

        // Metric-name dIds already handled; their columns have already been removed from
        // finalDataCells.
        Set<String> metricNameDIdSet = new HashSet<>();
        for (String did : metricNameDIdList) {
            // Looked up again on each pass, because earlier passes replace data lists and remove
            // columns.
            final Map<String, DataCell> metricNameCellMap = findMetricNameDataCells(finalDataCells, metricNameDIdList);
            // Ends the whole compression when no metric-name column is left.
            if (metricNameCellMap.isEmpty()) {
                return;
            }
            // 开启新一轮迭代
            Map<String, List<Object>> newDataMap = new HashMap<>();
            // Every column except this metric-name column, the metric field columns and already
            // handled metric-name columns gets a new empty list to fill.
            for (DataCell c: finalDataCells) {
                String curDId = c.getDId();
                if (!did.equals(curDId) && (metricId == null || !metricId.contains(curDId)) && !metricNameDIdSet.contains(curDId)) {
                    newDataMap.put(curDId, new ArrayList<>());
                }
            }
            metricNameDIdSet.add(did);

            DataCell metricNameCell = metricNameCellMap.get(did);
            if (metricNameCell == null) {
                // A metric-name dId without a column is skipped, but it is still marked as
                // handled.
                continue;
            }
            final List<Object> metricNameData = metricNameCell.getData();
            compressBySingleMetric(finalDataCells, did, metricId, unique, metricNameData, weight, metricNum, newDataMap);
        }
    }

    private static void compressBySingleMetric(final List<DataCell> finalDataCells,
                                               final String metricNameDId,
                                               final Set<String> metricId,
                                               final List<String> unique,
                                               final List<Object> metricNameData,
                                               final List<Integer> weight,
                                               final int metricNum,
                                               final Map<String, List<Object>> newDataMap) {
        // Splits the metric-name column into segments and keeps the first keep rows of each
        // segment in every non-metric column. A segment starts at index and, for each unique name
        // in order, absorbs consecutive entries equal to or containing it, stepping by that name's
        // weight. Example: names [Sales, Profit], metricNum 2, column [Sales, Profit, Sales,
        // Profit] gives segments [0,2) and [2,4) with keep 1, so rows 0 and 2 remain.
        for (int index = 0, dataSize = metricNameData.size(); index < dataSize; ) {
            int start = index, curIndex = index;
            for (int m = 0; m < unique.size(); m++) {
                String expected = unique.get(m);
                while (curIndex < dataSize && (expected.equals(metricNameData.get(curIndex)) || metricNameData.get(curIndex).toString().contains(expected))) {
                    curIndex += weight.get(m);
                }
            }
            if (curIndex == index) {
                // An entry matching no name forms a one-row segment, which also keeps the loop
                // moving forward.
                curIndex = index + 1;
            }
            // At least one row is kept per segment. Example: segment length 3 with metricNum 2
            // keeps 1.
            int keep = Math.max((curIndex - start) / metricNum, 1);
            for (DataCell c: finalDataCells) {
                String did = c.getDId();
                // The metric-name column and metric columns are not copied; metric columns keep
                // their data unchanged.
                if (did.equals(metricNameDId) || (metricId != null && metricId.contains(did))) {
                    continue;
                }
                List<Object> old = c.getData();
                List<Object> target = newDataMap.get(did);
                for (int k = 0; k < keep; k++) {
                    int idx = start + k;
                    // Stops early on columns shorter than the metric-name column.
                    if (idx >= old.size()) {
                        break;
                    }
                    target.add(old.get(idx));
                }
            }
            index = curIndex;
        }

        // 将新生成的数据替换最终结果
        for (DataCell c : finalDataCells) {
            if (c == null) {
                continue;
            }
            String did = c.getDId();
            // Only columns prepared in newDataMap get their data replaced.
            if (did == null || !newDataMap.containsKey(did)) {
                continue;
            }
            c.setData(newDataMap.get(did));
        }
        // 移除指标名称列
        finalDataCells.removeIf(c -> metricNameDId.equals(c.getDId()));
    }

    private static void setUniqueAndWeight(final List<String> metricNameList,
                                           final List<String> unique,
                                           final List<Integer> weight) {
        // Linear scan: a name joins the current group when it equals the group's first name or
        // contains it; otherwise the group is closed with its count. Example: [Sales, Sales YoY,
        // Profit] gives [Sales, Profit] with weights [2, 1].
        String prev = null;
        int count = 0;
        for (String cur : metricNameList) {
            if (prev == null) {
                prev = cur;
                count = 1;
                continue;
            }
            if (prev.equals(cur) || cur.contains(prev)) {
                count++;
            } else {
                unique.add(prev);
                weight.add(count);
                prev = cur;
                count = 1;
            }
        }
        // Closes the last group; the caller returns early on an empty list, so prev is set here.
        unique.add(prev);
        weight.add(count);
    }

    private static Map<String, DataCell> findMetricNameDataCells(final List<DataCell> finalDataCells, final List<String> metricNameDIdList) {
        // An empty map makes compressByMetricSegments stop.
        if (CollectionUtils.isEmpty(finalDataCells) || CollectionUtils.isEmpty(metricNameDIdList)) {
            return Collections.emptyMap();
        }
        final Set<String> didSet = new HashSet<>(metricNameDIdList);
        final Map<String, DataCell> result = new LinkedHashMap<>();
        for (DataCell c : finalDataCells) {
            if (c == null) {
                continue;
            }
            String did = c.getDId();
            if (did != null && didSet.contains(did)) {
                result.put(did, c);
            }
        }
        return result;
    }

    /**
     * Column-major output: headers.get(i) describes items.get(i), and each entry of items is the
     * column's own data list, not a row.
     */
    private ChatResultData traverseDataCellsToChatResultData(List<DataCell> finalDataCells) {

        final List<HeaderCell> headers = new ArrayList<>();
        final List<List<Object>> items = new ArrayList<>();
        for (DataCell dataCell : finalDataCells) {
            HeaderCell headerCell = HeaderCell.builder()
                    .text(dataCell.getText())
                    .dId(dataCell.getDId())
                    .build();
            headers.add(headerCell);
            items.add(dataCell.getData());
        }

        return ChatResultData
                .builder()
                .headers(headers)
                .items(items)
                .build();
    }

    /**
     * Mutable carrier between the top-tree and left-tree steps. Lombok generates accessors and an
     * all-fields constructor, and traverseLeftTree also reads dataCells directly.
     */
    @AllArgsConstructor
    @Data
    public static class TopTreeResult {
        private List<DataCell> dataCells;
        private LinkedHashMap<String, String> metricFiledMap;
        private List<String> metricNameDId;

        /**
         * Empty only when there are neither metric-name ids nor top columns.
         */
        public boolean isEmpty() {
            return CollectionUtils.isEmpty(metricNameDId) && CollectionUtils.isEmpty(dataCells);
        }
    }

    /**
     * One output column: header dId and text plus its values, one entry per row.
     */
    @AllArgsConstructor
    @Data
    public static class DataCell {
        //交叉表表头 id
        private String dId;
        //交叉表表头 name
        private String text;
        //该列的数据
        private List<Object> data;
    }
}
