/*
 * Finds the query token under a cursor index, works out which subject session the sentence belongs
 * to, and hands both to a word recommender chosen by the token's type. The recommender list is
 * copied once from the ConversationContext beans into a static field and is searched in that
 * order. The first recommender whose type equals the token's type answers, and its result has
 * duplicates of the token text removed. If none matches, the recommender typed UNK answers
 * instead.
 */
package com.solberix.plugin.conversation.recommand;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@AutoBind
public class FineSentenceRecommender implements SentenceRecommender {

    /**
     * Filled once when the class loads; the search below follows the order in which getBeans
     * returned the recommenders.
     */
    private static final List<WordRecommender> WORD_RECOMMENDERS = new ArrayList<>(ConversationContext.getBeans(WordRecommender.class));

    @Override
    public QueryOutputDTO recommend(ConversationSession conversationSession, QuerySentence sentence, Integer index) {

        QueryToken token = null;
        for (QueryToken tokenInSentence : sentence.getTokens()) {
            // Uses endIndex + 1 so a cursor just after a token's last character still selects that
            // token; for example, with a token ending at 4, index 5 picks it. Tokens are checked
            // in order and the first match wins.
            if (index <= tokenInSentence.getEndIndex() + 1) {

                token = tokenInSentence;
                break;
            }
        }

        // Reached when the sentence has no tokens or the index lies beyond the last token's end +
        // 1.
        if (token == null) {

            throw new RuntimeException("index not expected");
        }


        ConversationSubjectSessionInfo sessionInfo = findTargetSubjectInfo(conversationSession, sentence);

        for (WordRecommender wordRecommender : WORD_RECOMMENDERS) {

            if (Objects.equals(wordRecommender.getType(), token.getType())) {

                QueryOutputDTO recommend = wordRecommender.recommend(sessionInfo, token, sentence);
                // Only this branch removes the token's own text; the UNK fallback below returns
                // its result unchanged.
                recommend.removeDuplicates(token.getText());

                return recommend;
            }
        }

        // Throws when no recommender of type UNK was registered.
        WordRecommender unkRecommender = WORD_RECOMMENDERS.stream().filter(wordRecommender -> wordRecommender.getType().equals(WordType.UNK))
                .findFirst().orElseThrow(() -> new RuntimeException("unk recommender not found"));
        return unkRecommender.recommend(sessionInfo, token, sentence);
    }

    /**
     * With a subject id on the sentence, returns the first available subject with the same id, or
     * any DC subject when the sentence's id is also a DC one. Without a subject id, it matches by
     * model id and falls back to the focused subject. It throws when nothing fits.
     */
    private ConversationSubjectSessionInfo findTargetSubjectInfo(ConversationSession session, QuerySentence sentence) {

        ConversationSubjectSessionInfo sessionInfo = null;

        if (StringUtils.isNotEmpty(sentence.getSubjectId())) {

            // && binds tighter than ||, so the DC test is one alternative to exact id equality.
            sessionInfo = session.getAvailableSubjectSessionInfos().stream()
                    .filter(s -> StringUtils.equals(s.getSubjectId(), sentence.getSubjectId()) || ConversationSubjectUtil.isDCSubjectId(s.getSubjectId()) && ConversationSubjectUtil.isDCSubjectId(sentence.getSubjectId()))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("Could not find subject for sentence to recommend"));
        } else {

            //如果Sentence没有标subjectId（错误句子），则根据是否命中模型，来定位新的subject
            for (ConversationSubjectSessionInfo subjectSessionInfo : session.getAvailableSubjectSessionInfos()) {
                // No break here, so when several subjects contain the model, the last one in the
                // list is kept.
                if (subjectSessionInfo.getSchemaBean().getModels().stream().anyMatch(m -> StringUtils.equals(m.getModelId(), sentence.getModelId()))) {
                    sessionInfo = subjectSessionInfo;
                }
            }

            //如果仍找不到命中subject，并且当前存在聚焦的subject，则返回聚焦的subject
            //如果仍然没有聚焦的subject，则继续抛出运行时异常
            if (sessionInfo == null) {
                if (!session.getFocusingSubject().isPresent()) {
                    throw new RuntimeException("Could not find subject for sentence to recommend");
                }
                sessionInfo = session.getFocusingSubject().get();
            }
        }
        return sessionInfo;
    }
}
