/*
 * Applies chosen disambiguations to a query sentence without changing the input; the sentence and
 * each token are cloned. A token whose text equals a bean's word takes that bean's table and
 * field, has its similar and fuzzy-match lists emptied and is made non-editable.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuerySentenceUtil {
    public static QuerySentence replaceDisambiguation(QuerySentence sentence, List<DisambiguationBean> disambiguationList) {
        QuerySentence cloneSentence = sentence.clone();
        List<QueryToken> tokens = new ArrayList<>();
        for (QueryToken token : sentence.getTokens()) {
            QueryToken cloneToken = token.clone();
            // Every bean is checked against every token. When several beans share a word, the last
            // one in the list wins, and unmatched tokens are copied as they were.
            for (DisambiguationBean disambiguationBean : disambiguationList) {
                if (StringUtils.equals(disambiguationBean.getWord(), cloneToken.getText())) {
                    cloneToken.setTableField(disambiguationBean.getFieldName());
                    cloneToken.setTableId(disambiguationBean.getTableId());
                    cloneToken.setSimilarList(Collections.emptyList());
                    cloneToken.setFuzzMatchList(Collections.emptyList());
                    cloneToken.setEditable(false);
                }
            }
            tokens.add(cloneToken);
        }
        cloneSentence.setTokens(tokens);
        return cloneSentence;
    }
}
