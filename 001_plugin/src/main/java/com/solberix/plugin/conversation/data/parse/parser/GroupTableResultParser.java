/*
 * Flattens a grouped table preview into one value list per header dId. Headers are read in order
 * and keyed by dId. The first result item is then either walked as a tree, where each leaf becomes
 * one row and each group value repeats once per leaf beneath it, or read flat from its own values.
 * Columns that share a header text are reduced to the one with the fewest nulls, and the remaining
 * columns are emitted in header order.
 */
package com.solberix.plugin.conversation.data.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataSumItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableHeader;
import com.solberix.dashboard.api.structure.result.preview.table.TablePreviewResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.fr.third.org.apache.commons.lang3.tuple.Pair;
import lombok.Data;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@AutoBind
public class GroupTableResultParser implements BIResultParser {

    @Override
    public ChatResultData parse(BIResult result) {
        TablePreviewResult tablePreviewResult = (TablePreviewResult) result;

        // header 构造
        Map<String, HeaderCell> didHeaderMap = new HashMap<>();
        // Keeps the header order for output and for gap filling; a repeated dId appears here twice
        // but stays in didHeaderMap only once, with the later cell.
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

        // 数据提取
        TableDataItem tableDataItem = tablePreviewResult.getItems().get(0);
        // Only the first item is read; it serves as the tree root when it has children, and
        // otherwise its values are the whole result.
        Map<String, List<Object>> didDataMap = new HashMap<>();
        if (tableDataItem.getChildren() != null && !tableDataItem.getChildren().isEmpty()) {
            extractDidValuesFromTree(tableDataItem, didDataMap, headerOrder);
        } else {
            List<TableDataSumItem> values = tableDataItem.getValues();
            if (values != null && !values.isEmpty()) {
                for (TableDataSumItem value : values) {
                    String dId = value.getdId();
                    // Flat case: each dId collects the format text of every value that carries it,
                    // so one value per dId gives a one-row table.
                    didDataMap.computeIfAbsent(dId, k -> new ArrayList<>())
                            .add(value.getFormatText());
                }
            }
        }

        // 去重处理
        Pair<List<HeaderCell>, List<List<Object>>> finalResult = processDeduplicateFieldsByDid(didDataMap, didHeaderMap, headerOrder);

        // 构造最终返回结果
        return ChatResultData.builder()
                .headers(finalResult.getLeft())
                .items(finalResult.getRight())
                .hasNext(tablePreviewResult.isHasNext())
                .hasPrev(tablePreviewResult.isHasPrev())
                .pageSize(finalResult.getRight().isEmpty() ? 0 : finalResult.getRight().get(0).size())
                .build();

    }


    @Override
    public Class<? extends BIResult> getParsedClassType() {
        return TablePreviewResult.class;
    }

    private static Pair<List<HeaderCell>, List<List<Object>>> processDeduplicateFieldsByDid(
            Map<String, List<Object>> didDataMap,
            Map<String, HeaderCell> didHeaderMap,
            List<String> headerOrder
    ) {
        // Step 1: 构建字段名 -> 最佳 did 映射（空值最少）
        Map<String, String> fieldNameToBestDid = new HashMap<>();
        // Tracks the lowest null count seen so far for each header text, paired with the dId in
        // fieldNameToBestDid that holds it.
        Map<String, Integer> fieldNameToMinNullCount = new HashMap<>();

        for (Map.Entry<String, HeaderCell> entry : didHeaderMap.entrySet()) {
            String did = entry.getKey();
            HeaderCell headerCell = entry.getValue();
            String fieldName = headerCell.getText();

            // A dId with no data ranks below any filled column, even one that has
            // some nulls.
            List<Object> data = didDataMap.getOrDefault(did, Collections.emptyList());
            // Starting empty data at Integer.MAX_VALUE needs no overflow guard, because the loop
            // below then adds nothing; for example, [1, null, 3] scores 1 and [] scores MAX_VALUE.
            int nullCount = data.isEmpty() ? Integer.MAX_VALUE : 0;
            for (Object val : data) {
                if (val == null) {
                    nullCount++;
                }
            }

            // The strict less-than keeps the earlier dId on a tie, and "earlier" means HashMap
            // iteration order, not header order; for example, two dIds named Sales that score 1
            // and 2 keep the one scoring 1.
            if (!fieldNameToBestDid.containsKey(fieldName) || nullCount < fieldNameToMinNullCount.get(fieldName)) {
                fieldNameToBestDid.put(fieldName, did);
                fieldNameToMinNullCount.put(fieldName, nullCount);
            }
        }

        // Step 2: 保留每个字段名对应的最优 did
        Set<String> selectedDids = new HashSet<>(fieldNameToBestDid.values());

        // Step 3: 按照 headerOrder 顺序构造最终结果
        List<HeaderCell> dedupedHeader = new ArrayList<>();
        List<List<Object>> dedupedFieldData = new ArrayList<>();

        // Walking headerOrder restores the header order; a dId listed twice in the header is
        // emitted twice.
        for (String did : headerOrder) {
            if (selectedDids.contains(did)) {
                HeaderCell headerCell = didHeaderMap.get(did);
                // A chosen dId that never received data still gets a header, with an empty column.
                List<Object> data = didDataMap.getOrDefault(did, new ArrayList<>());

                dedupedHeader.add(headerCell);
                dedupedFieldData.add(data);
            }
        }

        return Pair.of(dedupedHeader, dedupedFieldData);
    }

    /**
     * 非递归后序遍历，提取每个节点中包含的所有 dId 及其对应的值
     *
     * @param root       根节点
     * @param didDataMap 输出参数：dId -> 值列表
     * @param headerOrder header 顺序列表
     */
    private static void extractDidValuesFromTree(TableDataItem root, Map<String, List<Object>> didDataMap, List<String> headerOrder) {
        // 用于保存访问栈
        Deque<StackNode> stack = new ArrayDeque<>();
        // 遍历过程中设置每个节点叶子节点的数量
        Map<TableDataItem, Integer> leafCountMap = new HashMap<>();
        // Post-order walk with an explicit stack, so tree depth is not limited by the call stack;
        // a parent is finished only after all its children.
        stack.push(new StackNode(root));
        while (!stack.isEmpty()) {
            // Peek, not pop: a parent stays on the stack beneath its children and is revisited
            // once they have been popped.
            StackNode currentNode = stack.peek();
            // 判断非递归遍历情况
            if (currentNode.getNode().getChildren() != null && !currentNode.getNode().getChildren().isEmpty()) {
                //当前节点还没有访问过，因此遍历子节点
                if (!currentNode.isVisited()) {
                    // 先将子节点反向压入栈中
                    List<TableDataItem> children = currentNode.getNode().getChildren();
                    // Pushing in reverse puts the first child on top, so leaves are handled, and
                    // rows produced, from left to right.
                    for (int i = children.size() - 1; i >= 0; i--) {
                        stack.push(new StackNode(children.get(i)));
                    }
                    currentNode.setVisited(true);
                } else {
                    // 子节点都已经访问完毕，开始在这个节点的dId对应值列表上补充叶子节点的数量，即子孙节点中最后显示元素列的个数
                    int totalLeafCount = 0;
                    for (TableDataItem child : currentNode.getNode().getChildren()) {
                        totalLeafCount += leafCountMap.getOrDefault(child, 0);
                    }
                    List<Object> currentNodeList = didDataMap.computeIfAbsent(currentNode.getNode().getdId(), k -> new ArrayList<>());
                    // Repeating the group text once per leaf below keeps this column as long as
                    // the leaf columns; for example, a region over 3 city leaves adds its text 3
                    // times, after those leaves' own entries.
                    for (int i = 0; i < totalLeafCount; i++) {
                        currentNodeList.add(currentNode.getNode().getFormatText());
                    }
                    leafCountMap.put(currentNode.getNode(), totalLeafCount);
                    // 出栈
                    stack.pop();
                }
            } else {
                // 否则这个节点一定是叶子节点
                int leafCount = 1;
                // 如果当前节点是叶子节点，则将当前节点的 dId 和对应的值加入结果
                String nodeDid = currentNode.getNode().getdId();
                // Each leaf is one row: its own text goes under its dId, and each value's text
                // goes under that value's dId.
                didDataMap.computeIfAbsent(nodeDid, k -> new ArrayList<>()).add(currentNode.getNode().getFormatText());

                List<String> presentDids = new ArrayList<>();
                presentDids.add(nodeDid);

                List<TableDataSumItem> values = currentNode.getNode().getValues();
                if (values != null && !values.isEmpty()) {
                    for (TableDataSumItem value : values) {
                        String valueDid = value.getdId();
                        didDataMap.computeIfAbsent(valueDid, k -> new ArrayList<>()).add(value.getFormatText());
                        presentDids.add(valueDid);
                    }
                }
                // 计算 start 和 end
                int start = headerOrder.indexOf(nodeDid);

                // end is the header position of the first value's dId, or start + 1 when there are
                // no values; if indexOf returns -1 for either position, the gap fill is skipped.
                int end;
                if (values != null && !values.isEmpty()) {
                    end = headerOrder.indexOf(values.get(0).getdId());
                } else {
                    end = start + 1; // 如果 values 为空，默认处理到下一个 headerOrder 项
                }

                // 处理 start 到 end 之间的间隔 ID（如果 start 是 -1，不处理）
                if (start >= 0 && end > start) {
                    for (int i = start + 1; i < end; i++) {
                        String did = headerOrder.get(i);
                        // Headers between the leaf's dId and its first value get null unless this
                        // leaf filled them; with header [region, city, sales] and a region leaf
                        // whose value is sales, start 0 and end 2 give city one null.
                        if (!presentDids.contains(did)) {
                            didDataMap.computeIfAbsent(did, k -> new ArrayList<>()).add(null);
                        }
                    }
                }

                // 如果 values 为空，则从 start 到末尾补 null
                if ((values == null || values.isEmpty()) && start >= 0) {
                    // With no values, every later header gets null; with the same header, a city
                    // leaf without values gives sales one null.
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

    /**
     * 用于辅助非递归遍历的栈节点
     */
    @Data
    private static class StackNode {
        private TableDataItem node;
        /**
         * False until the node's children have been pushed; true means the children are done and
         * the node can be closed.
         */
        private boolean visited;

        StackNode(TableDataItem node) {
            this.node = node;
            this.visited = false;
        }
    }


}
