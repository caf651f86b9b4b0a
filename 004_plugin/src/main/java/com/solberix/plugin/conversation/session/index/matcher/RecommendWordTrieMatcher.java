/*
 * Shared lookup for tries whose edges carry whole strings rather than single characters.
 * queryWordOrReverseWord walks down from the root along edges that match the query, then
 * collectAllWords gathers every complete word below the point it reached.
 */
package com.solberix.plugin.conversation.session.index.matcher;

import com.solberix.plugin.conversation.bean.session.word.index.WordMatchResultBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTableTrieBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTrieNode;
import com.solberix.plugin.conversation.util.WordIndexBuildUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class RecommendWordTrieMatcher implements RecommendWordMatcher {
    // Suffix tries hold reversed words: the query is reversed before lookup and results are reversed back.
    public List<WordMatchResultBean> queryWordOrReverseWord(WordTableTrieBean trie, String word, boolean isSuffix) {
        if (isSuffix) {
            word = (new StringBuilder(word)).reverse().toString();
        }
        List<WordMatchResultBean> results = new ArrayList<>();
        WordTrieNode currentNode = trie.getRoot();
        StringBuilder currentPrefix = new StringBuilder();
        // Each pass consumes one full edge label from the front of the remaining query, and an
        // empty query skips the loop and returns every word in the trie.
        while (!word.isEmpty()) {
            boolean foundCommonPrefix = false;
            for (Map.Entry<String, WordTrieNode> childNodeEntry : currentNode.getChildren().entrySet()) {
                String childName = childNodeEntry.getKey();
                int commonPrefixLength = WordIndexBuildUtil.commonPrefixLength(childName, word);
                // A partly matched label is usable only if the query ends inside it. With a child
                // app over a child le and the query appl, app is consumed leaving l, and le shares
                // one character, equal to l's length, so words under le are collected starting at
                // apple.
                if (commonPrefixLength != childName.length()) {
                    if (commonPrefixLength != word.length()) {
                        continue;
                    }
                    collectAllWords(childNodeEntry.getValue(), currentPrefix.append(childName).toString(), results, isSuffix);
                    return results;
                }
                currentPrefix.append(childName);
                currentNode = childNodeEntry.getValue();
                word = word.substring(commonPrefixLength);
                foundCommonPrefix = true;
                // Only the first child whose label is fully matched is followed.
                break;
            }
            // No child shares a usable prefix with what is left of the query, so this trie yields
            // an empty list.
            if (!foundCommonPrefix) {
                return results;
            }
        }
        collectAllWords(currentNode, currentPrefix.toString(), results, isSuffix);
        return results;
    }

    private void collectAllWords(WordTrieNode node, String currentPrefix, List<WordMatchResultBean> results, boolean isSuffix) {
        // A node's own word is added before its descendants, and children are visited in the
        // iteration order of their map.
        if (node.isEndOfWord()) {
            WordMatchResultBean wordResult;
            if (isSuffix) {
                wordResult = new WordMatchResultBean((new StringBuilder(currentPrefix)).reverse().toString(), node.getFieldInfoBeans());
            } else {
                wordResult = new WordMatchResultBean(currentPrefix, node.getFieldInfoBeans());
            }
            results.add(wordResult);
        }
        for (Map.Entry<String, WordTrieNode> entry : node.getChildren().entrySet()) {
            // Recursion goes one level per edge below the starting node, and each level builds its
            // prefix string by concatenation.
            collectAllWords(entry.getValue(), currentPrefix + entry.getKey(), results, isSuffix);
        }
    }
}
