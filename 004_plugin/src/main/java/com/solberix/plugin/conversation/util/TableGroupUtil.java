package com.solberix.plugin.conversation.util;

import com.solberix.base.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Splits tables into connected groups, treating each relation as an undirected edge and walking
 * the graph depth-first from each table not yet placed.
 */
public class TableGroupUtil {
    public static List<List<String>> groupTables(List<Pair<String, String>> relations, Collection<String> tableNames) {
        // 创建图的邻接表表示
        Map<String, List<String>> graph = new HashMap<>();
        // Both directions are added, so a relation joins its two tables whichever side is listed
        // first.
        for (Pair<String, String> relation : relations) {
            graph.computeIfAbsent(relation.getFirst(), k -> new ArrayList<>()).add(relation.getSecond());
            graph.computeIfAbsent(relation.getSecond(), k -> new ArrayList<>()).add(relation.getFirst());
        }

        // 记录已访问状态
        Set<String> visited = new HashSet<>();
        List<List<String>> groups = new ArrayList<>();

        // Groups follow the order of tableNames, and a table with no relation forms its own group.
        // For example, relations A-B and B-C with tables A, B, C, D give [[A, B, C], [D]].
        for (String table : tableNames) {
            if (!visited.contains(table)) {
                List<String> component = new ArrayList<>();
                // 使用DFS遍历
                dfs(table, graph, visited, component);
                groups.add(component);
            }
        }

        return groups;
    }

    private static void dfs(String table, Map<String, List<String>> graph, Set<String> visited, List<String> component) {
        Stack<String> stack = new Stack<>();
        stack.push(table);

        while (!stack.isEmpty()) {
            String current = stack.pop();
            // A table can be pushed more than once before it is visited, so the check on pop keeps
            // each table in exactly one group.
            if (!visited.contains(current)) {
                visited.add(current);
                component.add(current);

                List<String> neighbors = graph.getOrDefault(current, new ArrayList<>());
                for (String neighbor : neighbors) {
                    if (!visited.contains(neighbor)) {
                        stack.push(neighbor);
                    }
                }
            }
        }
    }
}
