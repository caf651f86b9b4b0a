/*
 * Holds a user query both as a raw string and as an ordered list of QueryToken pieces whose texts
 * join back into that string. Factories build a sentence from one whole-query ORIGIN token or from
 * a token list. After tokens are swapped or inserted, refresh recomputes each token's character
 * span and rebuilds the query string, and offsets and query agree only once it has run.
 */
package com.solberix.plugin.conversation.model.sentence;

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

    private boolean editable;

    private String query;
    @Nullable
    private String subjectId;
    @Nullable
    private String modelId;

    private List<QueryToken> tokens;

    /**
     * The single token spans the whole query, so "本月销售额" gives offsets 0 to 5 and no reIndex is
     * needed.
     */
    @NotNull
    public static QuerySentence createSimpleSentence(String query) {
        QuerySentence querySentence = new QuerySentence();
        querySentence.setQuery(query);
        querySentence.setEditable(true);
        QueryToken queryBasicToken = new QueryToken(null, null, query,
                WordType.ORIGIN, true, Collections.emptyList(), 0, query.length(), null, "");
        querySentence.setTokens(Collections.singletonList(queryBasicToken));
        return querySentence;
    }

    /**
     * Keeps the caller's list itself and overwrites its tokens' offsets; tokens "本月" and "销售额"
     * give query "本月销售额" with spans 0–2 and 2–5.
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
     * Gives contiguous end-exclusive spans in list order, each token starting where the previous
     * one ended; query is not touched.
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
        query = tokens.stream()
                .map(QueryToken::getText).collect(Collectors.joining(""));
    }

    public void refresh() {
        reIndex();
        reconnect();
    }

    /**
     * Every token equal by value to beReplacedToken gets its own clone of toReplaceToken, carrying
     * that token's offsets, so call refresh afterwards.
     */
    public void replaceToken(QueryToken toReplaceToken, QueryToken beReplacedToken) {
        if (!this.tokens.contains(beReplacedToken)) {
            return;
        }
        tokens.replaceAll(queryToken -> {
            if (queryToken.equals(beReplacedToken)) {
                return toReplaceToken.clone();
            } else {
                return queryToken;
            }
        });
    }

    /**
     * Inserts at index 0, so tokens must be a list that supports add; call refresh to shift the
     * offsets.
     */
    public void addTokenToTop(QueryToken toAdd) {
        this.tokens.add(0, toAdd);
    }

    @NotNull
    public static QuerySentence createSimpleSentence(@NotNull String query, @NotNull String subjectId) {
        QuerySentence querySentence = new QuerySentence();
        querySentence.setQuery(query);
        querySentence.setEditable(true);
        querySentence.setSubjectId(subjectId);
        QueryToken queryBasicToken = new QueryToken(null, null, query,
                WordType.ORIGIN, true, Collections.emptyList(), 0, query.length(), null, "");
        querySentence.setTokens(Collections.singletonList(queryBasicToken));
        return querySentence;
    }

    /**
     * The copy shares this sentence's token list, so token edits through either sentence are seen
     * by both.
     */
    public QuerySentence clone() {
        return new QuerySentence(this.editable, this.query, this.subjectId, this.modelId, this.tokens);
    }
}
