/*
 * Holds a user query together with its token breakdown, where both the query text and the token
 * offsets are derived from the ordered token list. Factory methods build a sentence either from
 * raw text, as a single ORIGIN token, or from existing tokens. replaceToken and addTokenToTop
 * change only the list, and refresh then brings the offsets and the query text back in line with
 * it.
 */
package com.solberix.plugin.ai.base.model.sentence;

import com.solberix.plugin.conversation.type.WordType;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuerySentence {

    /**
     * 是否可编辑
     */
    private boolean editable;

    /**
     * 完整查询
     */
    private String query;

    /**
     * 主题id
     */
    @Nullable
    private String subjectId;

    /**
     * 问数对应的模型id
     */
    @Nullable
    private String modelId;

    /**
     * 语义分词解析结果
     */
    private List<QueryToken> tokens;

    /**
     * Builds one ORIGIN token covering the whole text, from 0 to query.length(), inside an
     * immutable one-element list.
     */
    @NotNull
    public static QuerySentence createSimpleSentence(String query) {
        QuerySentence querySentence = new QuerySentence();
        querySentence.setQuery(query);
        querySentence.setEditable(true);
        QueryToken queryBasicToken = new QueryToken(null, null, query, WordType.ORIGIN, true,
                Collections.emptyList(), 0, query.length(), null, "", "",
                Collections.emptyList(), Collections.emptyList());
        querySentence.setTokens(Collections.singletonList(queryBasicToken));
        return querySentence;
    }

    /**
     * The query is the concatenation of the token texts, and reIndex then assigns contiguous
     * offsets; the given list itself is stored.
     */
    public static QuerySentence createSentenceFromTokens(List<QueryToken> tokens) {
        QuerySentence querySentence = new QuerySentence();
        String query = tokens.stream().map(QueryToken::getText).collect(Collectors.joining());
        querySentence.setQuery(query);
        querySentence.setEditable(true);
        querySentence.setTokens(tokens);
        querySentence.reIndex();
        return querySentence;
    }

    /**
     * Offsets are end-exclusive and each token starts where the previous one ended: for tokens
     * "top" and "sales", the offsets are 0–3 and 3–8.
     */
    public void reIndex() {
        int index = 0;
        for (QueryToken token : tokens) {
            token.setStartIndex(index);
            index += token.getText().length();
            token.setEndIndex(index);
        }
    }

    public void reconnect() {
        query = tokens.stream().map(QueryToken::getText).collect(Collectors.joining(""));
    }

    /**
     * Call this after any change to the token list; the two steps read only the token texts, so
     * their order does not affect the result.
     */
    public void refresh() {
        reIndex();
        reconnect();
    }

    /**
     * Every token equal to beReplacedToken gets its own clone of toReplaceToken; offsets and query
     * text stay stale until refresh is called.
     */
    public void replaceToken(QueryToken toReplaceToken, QueryToken beReplacedToken) {
        if (!tokens.contains(beReplacedToken)) {
            return;
        }
        tokens.replaceAll(queryToken -> {
            if (queryToken.equals(beReplacedToken)) {
                return toReplaceToken.clone();
            }
            return queryToken;
        });
    }

    /**
     * The new token shifts all others one place, so refresh is needed before the offsets or the
     * query are used again.
     */
    public void addTokenToTop(QueryToken toAdd) {
        tokens.add(0, toAdd);
    }


    @NotNull
    public static QuerySentence createSimpleSentence(@NotNull String query, @NotNull String subjectId) {
        QuerySentence querySentence = new QuerySentence();
        querySentence.setQuery(query);
        querySentence.setEditable(true);
        querySentence.setSubjectId(subjectId);
        QueryToken queryBasicToken = new QueryToken(null, null, query, WordType.ORIGIN, true, Collections.emptyList(), 0, query.length(), null, "", "", Collections.emptyList(), Collections.emptyList());
        querySentence.setTokens(Collections.singletonList(queryBasicToken));
        return querySentence;
    }


    /**
     * Shallow copy: the clone shares the same token list, so changes to the tokens show up in both
     * sentences.
     */
    @Override
    public QuerySentence clone() {
        return new QuerySentence(this.editable, this.query, this.subjectId, this.modelId, this.tokens);
    }

}
