package com.solberix.plugin.conversation.session.index.strategy;

import com.solberix.plugin.conversation.bean.session.word.index.WordFieldInfoBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTableTrieBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTrieNode;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.WordIndexBuildUtil;

import java.util.Map;

/**
 * Inserts into a compressed trie whose edges carry whole substrings. No two children of a node
 * start with the same character, so at most one child can share a prefix with the remaining word.
 */
public abstract class WordAbstractTrieBuildStrategy implements WordIndexBuildStrategy {


    protected void insertWordOrReverseWord(WordTableTrieBean trie,
                                           String word,
                                           String fullWord,
                                           String fieldName,
                                           WordType wordType,
                                           boolean isReverse,
                                           boolean isAlias) {
        // Reversing lets the suffix trie answer suffix lookups as prefix lookups; fullWord stays
        // unreversed in the stored info.
        if (isReverse) {
            word = new StringBuilder(word).reverse().toString();
        }
        WordTrieNode currentNode = trie.getRoot();
        boolean foundCommonPrefix = true;
        // An empty word inserts nothing. Each pass either consumes a matched edge label or adds a
        // leaf, which ends the loop.
        while (!word.isEmpty() && foundCommonPrefix) {
            foundCommonPrefix = false;
            for (Map.Entry<String, WordTrieNode> childNodeEntry : currentNode.getChildren().entrySet()) {
                String childName = childNodeEntry.getKey();
                WordTrieNode childNode = childNodeEntry.getValue();
                int commonPrefixLength = WordIndexBuildUtil.commonPrefixLength(childName, word);
                if (commonPrefixLength > 0) {
                    // Inserting the same word again appends another info bean to the node rather
                    // than replacing one.
                    if (commonPrefixLength == childName.length() && commonPrefixLength == word.length()) {
                        // Case: The common prefix of the word and current child is equals both length -> just mark as end of word
                        setEndNodeWithInfo(childNode,fieldName,wordType,fullWord,trie.getTableId(),isAlias);
                    } else if (commonPrefixLength == childName.length()) {
                        // Case: The common prefix of the word and current child is the length of the child -> continue traverse the trie
                        currentNode = childNode;
                    } else {
                        // Case: Need to split
                        WordTrieNode commonPrefixNode = new WordTrieNode();

                        // Move the current child under the common prefix node with its remaining suffix
                        commonPrefixNode.getChildren().put(childName.substring(commonPrefixLength), childNode);

                        // Check if we need try set to the end of the word for this newNode
                        if (commonPrefixLength == word.length()) {
                            // Reached when the word is a proper prefix of the child. Example:
                            // inserting "app" beside "apple" creates node "app", marks it as an
                            // end, and hangs "le" below.
                            setEndNodeWithInfo(commonPrefixNode,fieldName,wordType,fullWord,trie.getTableId(),isAlias);
                        }

                        // Update
                        currentNode.getChildren().put(childName.substring(0, commonPrefixLength), commonPrefixNode);
                        // The new key is shorter than childName, so this removes only the old
                        // edge.
                        currentNode.getChildren().remove(childName);

                        // Continue traverse the trie with common prefix node
                        currentNode = commonPrefixNode;
                    }
                    word = word.substring(commonPrefixLength);
                    foundCommonPrefix = true;
                    // The children map may have just changed, so iteration must stop here and
                    // restart from currentNode.
                    break;
                }
            }
            if (!foundCommonPrefix) {
                // Case: no matched children left -> add it
                WordTrieNode lastNode = new WordTrieNode();
                setEndNodeWithInfo(lastNode,fieldName,wordType,fullWord,trie.getTableId(),isAlias);
                currentNode.getChildren().put(word, lastNode);
            }
        }
    }

    /**
     * 设置为单词树的结尾，并且保存对应的字段信息，枚举值或者表名，字段名等
     *
     * @param node
     * @param fieldName
     * @param wordType
     * @param fullWord
     * @param tableId
     */
    private void setEndNodeWithInfo(WordTrieNode node,
                                    String fieldName,
                                    WordType wordType,
                                    String fullWord,
                                    String tableId,
                                    boolean isAlias) {
        WordFieldInfoBean fieldInfoBean = new WordFieldInfoBean(
                tableId,
                wordType,
                fieldName,
                fullWord,isAlias);
        node.getFieldInfoBeans().add(fieldInfoBean);
        node.setEndOfWord(true);
    }


}
