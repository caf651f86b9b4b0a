/*
 * Flattens a grouped table preview into one value list per header dId, then drops columns that
 * share a header text. Header dIds are kept in display order, and that order is both the output
 * column order and the index used to pad missing cells with null. Only the first top-level item is
 * read. A tree is walked by extractDidValuesFromTree, which repeats each group label once per leaf
 * row beneath it, while a flat item contributes only its own summary values.
 * processDeduplicateFieldsByDid then keeps, for each header text, the dId with the fewest nulls.
 */
package com.solberix.plugin.ai.base.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataSumItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableHeader;
import com.solberix.dashboard.api.structure.result.preview.table.TablePreviewResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.plugin.conversation.data.util.DataProcessUtil;
import com.fr.third.org.apache.commons.lang3.tuple.Pair;
import lombok.Data;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@AutoBind
public class GroupTableResultParser implements BIResultParser {
    @Override
    public ChatResultData parse(BIResult result, @Nullable WidgetBean widgetBean, Locale language) {
        ChatResultData chatResultData = parse(result);
        // Unchecked widget cast: a non-table widget throws ClassCastException, and null passes
        // through to DataProcessUtil.
        return DataProcessUtil.setChatResultDataFieldId((TableWidgetBean) widgetBean, chatResultData);
    }

    public ChatResultData parse(BIResult result) {
        TablePreviewResult tablePreviewResult = (TablePreviewResult) result;

        Map<String, HeaderCell> didHeaderMap = new HashMap<>();
        List<String> headerOrder = new ArrayList<>();

        for (TableHeader header : tablePreviewResult.getHeader()) {
            String did = header.getdId();
            headerOrder.add(did);
            HeaderCell headerCell = HeaderCell.builder()
                    .text(header.getText())
                    .dId(header.getdId())
                    .build();
            didHeaderMap.put(did, headerCell);
        }

        // 取items中的第一个item作为分组表结果
        TableDataItem tableDataItem = tablePreviewResult.getItems().get(0);
        // Maps each dId to its column values in leaf-row order; dIds that are absent from the
        // header may collect values here but never reach the output.
        Map<String, List<Object>> didDataMap = new HashMap<>();

        if (tableDataItem.getChildren() != null && !tableDataItem.getChildren().isEmpty()) {
            // 展平树结构
            extractDidValuesFromTree(tableDataItem, didDataMap, headerOrder);
        } else {
            // Without children the item has no row structure, so each summary value is appended
            // under its own dId, giving one cell per measure.
            List<TableDataSumItem> values = tableDataItem.getValues();
            if (values != null && !values.isEmpty()) {
                for (TableDataSumItem value : values) {
                    String dId = value.getdId();
                    didDataMap.computeIfAbsent(dId, k -> new ArrayList<>()).add(value.getFormatText());
                }
            }
        }

        // 返回最终的header和数据，根据字段名称去重而且保证header的顺序
        Pair<List<HeaderCell>, List<List<Object>>> finalResult = processDeduplicateFieldsByDid(
                didDataMap, didHeaderMap, headerOrder);

        // pageSize is the length of the first kept column, which is the number of rows actually
        // emitted, and 0 when no column survived.
        return ChatResultData.builder().headers(finalResult.getLeft())
                .items(finalResult.getRight())
                .hasNext(tablePreviewResult.isHasNext())
                .hasPrev(tablePreviewResult.isHasPrev())
                // pageSize等于真实给出的数据大小
                .pageSize(finalResult.getRight().isEmpty() ? 0 : finalResult.getRight().get(0).size())
                .build();
    }

    @Override
    public Class<? extends BIResult> getParsedClassType() {
        return TablePreviewResult.class;
    }

    /**
     * Picks one dId per header text and returns the kept headers and their columns in headerOrder.
     * Example: headers d1 and d2 both titled Region with d1=[x,null] and d2=[x,y] give null counts
     * 1 and 0, so only d2 is kept, at its own header position.
     */
    private static Pair<List<HeaderCell>, List<List<Object>>> processDeduplicateFieldsByDid(
            Map<String, List<Object>> didDataMap,
            Map<String, HeaderCell> didHeaderMap,
            List<String> headerOrder) {

        // 第一步：为每个字段名称找到数据最多（null值最少）的did
        Map<String, String> fieldNameToBestDid = new HashMap<>();
        Map<String, Integer> fieldNameToMinNullCount = new HashMap<>();

        // Iteration follows the HashMap's order, not header order, so when two dIds tie on null
        // count, the one the map reaches first stays selected.
        for (Map.Entry<String, HeaderCell> entry : didHeaderMap.entrySet()) {
            String did = entry.getKey();
            HeaderCell headerCell = entry.getValue();
            String fieldName = headerCell.getText();

            // A header dId with no collected data counts as zero nulls, so it can win over a
            // same-named dId whose column has gaps.
            List<Object> data = didDataMap.getOrDefault(did, Collections.emptyList());

            // 计算当前字段的缺失值（null的数量）
            int nullCount = 0;
            for (Object val : data) {
                if (val == null) nullCount++;
            }

            // 如果这个字段名称还没记录过，或者当前did的缺失值更少，则替换
            if (!fieldNameToBestDid.containsKey(fieldName) ||
                    nullCount < fieldNameToMinNullCount.get(fieldName)) {
                fieldNameToBestDid.put(fieldName, did);
                fieldNameToMinNullCount.put(fieldName, nullCount);
            }
        }

        // 第二步：按headerOrder顺序收集最优的did
        Set<String> selectedDids = new HashSet<>(fieldNameToBestDid.values());
        List<HeaderCell> dedupedHeader = new ArrayList<>();
        List<List<Object>> dedupedFieldData = new ArrayList<>();

        for (String did : headerOrder) {
            if (selectedDids.contains(did)) {
                HeaderCell headerCell = didHeaderMap.get(did);
                // A selected dId without data yields an empty column, which keeps headers and
                // columns the same length.
                List<Object> data = didDataMap.getOrDefault(did, new ArrayList<>());

                dedupedHeader.add(headerCell);
                dedupedFieldData.add(data);
            }
        }

        return Pair.of(dedupedHeader, dedupedFieldData);
    }

    /**
     * Stack entry for the post-order walk: visited turns true once the node's children have been
     * pushed, so the next time the node is on top, its children are finished.
     */
    @Data
    private static class StackNode {
        private TableDataItem node;
        private boolean visited;

        StackNode(TableDataItem node) {
            this.node = node;
            this.visited = false;
        }
    }

    /**
     * Iterative post-order traversal: children finish before their parent, and leafCountMap
     * carries each node's leaf-row count upward. Each leaf adds one row across the columns, and
     * each inner node appends its label once per leaf below it, so all columns stay aligned by
     * row.
     */
    private static void extractDidValuesFromTree(TableDataItem root, Map<String, List<Object>> didDataMap,
                                                 List<String> headerOrder) {
        Deque<StackNode> stack = new ArrayDeque<>();
        Map<TableDataItem, Integer> leafCountMap = new HashMap<>();

        stack.push(new StackNode(root));

        while (!stack.isEmpty()) {
            StackNode currentNode = stack.peek();

            if (currentNode.getNode().getChildren() != null && !currentNode.getNode().getChildren().isEmpty()) {
                // 第一次访问，将所有子节点压入栈中
                if (!currentNode.isVisited()) {
                    List<TableDataItem> children = currentNode.getNode().getChildren();
                    // 从后向前压栈，保持原有的左到右顺序
                    for (int i = children.size() - 1; i >= 0; i--) {
                        // Pushing children from last to first makes the first child pop first, so
                        // rows come out left to right.
                        stack.push(new StackNode(children.get(i)));
                    }
                    currentNode.setVisited(true);
                    continue;
                }

                // 第二次访问，处理子节点的聚合
                int totalLeafCount = 0;
                for (TableDataItem child : currentNode.getNode().getChildren()) {
                    totalLeafCount += leafCountMap.getOrDefault(child, 0);
                }

                // 将当前节点的数据扩展到所有叶子节点
                List<Object> currentNodeList = didDataMap.computeIfAbsent(
                        currentNode.getNode().getdId(), k -> new ArrayList<>());
                // Example: a group with two leaf rows below it appends its label twice, matching
                // the two cells its leaves added to deeper columns.
                for (int i = 0; i < totalLeafCount; i++) {
                    currentNodeList.add(currentNode.getNode().getFormatText());
                }

                leafCountMap.put(currentNode.getNode(), totalLeafCount);
                stack.pop();

            } else {
                // 叶子节点逻辑
                int leafCount = 1;

                // 处理叶子节点的数据
                String nodeDid = currentNode.getNode().getdId();
                didDataMap.computeIfAbsent(nodeDid, k -> new ArrayList<>())
                        .add(currentNode.getNode().getFormatText());

                // Records which dIds this leaf filled, so null padding never adds a second cell to
                // the same column.
                List<String> presentDids = new ArrayList<>();
                presentDids.add(nodeDid);

                // 处理values
                List<TableDataSumItem> values = currentNode.getNode().getValues();
                if (values != null && !values.isEmpty()) {
                    for (TableDataSumItem value : values) {
                        String valueDid = value.getdId();
                        didDataMap.computeIfAbsent(valueDid, k -> new ArrayList<>())
                                .add(value.getFormatText());
                        presentDids.add(valueDid);
                    }
                }

                // 添加null值到缺失的did
                int start = headerOrder.indexOf(nodeDid);
                // start is the leaf's header position and end the position of its first measure;
                // the headers between them are columns that this leaf row has no value for.
                int end;
                if (values != null && !values.isEmpty()) {
                    end = headerOrder.indexOf(values.get(0).getdId());
                } else {
                    end = start + 1;
                }

                // Example: header [A,B,M] and a leaf of dId A with value M=5 give start 0 and end
                // 2, so B receives null and all three columns grow by one. If either dId is
                // missing from the header, start or end is -1 and no padding happens.
                if (start >= 0 && end > start) {
                    for (int i = start + 1; i < end; i++) {
                        String did = headerOrder.get(i);
                        if (!presentDids.contains(did)) {
                            didDataMap.computeIfAbsent(did, k -> new ArrayList<>()).add(null);
                        }
                    }
                }

                // A leaf without values pads every header after its own position; for example, a
                // leaf of dId A under header [A,B,M] adds null to B and M.
                if ((values == null || values.isEmpty()) && start >= 0) {
                    for (int i = start + 1; i < headerOrder.size(); i++) {
                        String did = headerOrder.get(i);
                        if (!presentDids.contains(did)) {
                            didDataMap.computeIfAbsent(did, k -> new ArrayList<>()).add(null);
                        }
                    }
                }

                leafCountMap.put(currentNode.getNode(), leafCount);
                stack.pop();
            }
        }
    }

}
