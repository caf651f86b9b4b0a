/*
 * Carries the state of quoted questioning for one user question: the quoted target query and its
 * id, how many rounds back it lies, the final processed query and a status. The two static
 * builders set up the starting state from either a user intention or a conversation mode string.
 * Each builder turns quoting on, with status NORMAL, only when CopilotConfig allows more than zero
 * turn rounds; otherwise quoting is off and the status is UNSUPPORTED. The builders leave the
 * target query, its id and the round at their defaults for later steps to fill. The static
 * converters copy all six fields to and from QuotedInfoBean, returning null for null input.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.QuotedInfoBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.type.QuotedStatusType;
import com.solberix.plugin.copilot.CopilotConfig;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 引用问数相关信息
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class QuotedInfoDTO {
    /**
     * 被引用的目标问题的querySentence对象
     */
    private QuerySentence quotedTargetQuery;

    /**
     * 被引用目标问题的id
     */
    private String quotedTargetQueryId;

    /**
     * 是否开启了引用的功能
     */
    private boolean quotedEnable;

    /**
     * 当前问题与引用目标问题的相差的轮数，相差代表 targetQuery与当前问题之间还包含多少轮的话轮（可能是多个用户问题多个AI回答，也可能是1个用户问题1个AI回答，也可能是t1 q1 a1），之间相隔0轮就代表是上一个话轮
     */
    private int quotedRound;

    /**
     * 经过引用问数处理后的最终问题
     */
    private QuerySentence quotedQuery;

    /**
     * Starts as UNSUPPORTED, so an instance built with the no-argument constructor and never given
     * a status still reports quoting as unsupported.
     */
    private QuotedStatusType quotedStatusType = QuotedStatusType.UNSUPPORTED;

    /**
     * Passes the fields to the QuotedInfoBean constructor by position, so this argument order must
     * match that constructor's parameter order.
     */
    public static QuotedInfoBean toQuotedInfoBean(QuotedInfoDTO quotedInfoDTO) {
        if (quotedInfoDTO == null) {
            return null;
        }
        return new QuotedInfoBean(
                quotedInfoDTO.getQuotedTargetQuery(),
                quotedInfoDTO.getQuotedTargetQueryId(),
                quotedInfoDTO.isQuotedEnable(),
                quotedInfoDTO.getQuotedRound(),
                quotedInfoDTO.getQuotedQuery(),
                quotedInfoDTO.getQuotedStatusType()
        );
    }

    /**
     * Mirrors toQuotedInfoBean and relies on the all-arguments constructor following the field
     * declaration order: target query, id, enable flag, round, final query, status.
     */
    public static QuotedInfoDTO fromQuotedInfoBean(QuotedInfoBean quotedInfoBean) {
        if (quotedInfoBean == null) {
            return null;
        }
        return new QuotedInfoDTO(
                quotedInfoBean.getQuotedTargetQuery(),
                quotedInfoBean.getQuotedTargetQueryId(),
                quotedInfoBean.isQuotedEnable(),
                quotedInfoBean.getQuotedRound(),
                quotedInfoBean.getQuotedQuery(),
                quotedInfoBean.getQuotedStatusType()
        );
    }

    /**
     * 根据用户的问题间的意图得出初始的引用信息。暂时只支持多轮问数和普通问数
     *
     * @param intentionType  用户问题意图
     * @param completedQuery 经过代词消解后的最终问题描述体
     */
    public static QuotedInfoDTO buildOriginQuotedInfoByIntentionType(IntentionType intentionType, QuerySentence completedQuery) {
        QuotedInfoDTO quotedInfoDTO = new QuotedInfoDTO();
        quotedInfoDTO.setQuotedQuery(completedQuery);
        // Only NORMAL_QUERY and MULTI_QUERY can enable quoting; every other intention, including
        // null, goes to the disabled branch.
        if (intentionType == IntentionType.NORMAL_QUERY || intentionType == IntentionType.MULTI_QUERY) {
            // A maximum of zero turn rounds leaves no earlier round that could be quoted, so
            // quoting is switched off even for a supported intention.
            if (CopilotConfig.getInstance().getMaxTurnRounds() > 0) {
                quotedInfoDTO.setQuotedEnable(true);
                quotedInfoDTO.setQuotedStatusType(QuotedStatusType.NORMAL);
            } else {
                quotedInfoDTO.setQuotedEnable(false);
                quotedInfoDTO.setQuotedStatusType(QuotedStatusType.UNSUPPORTED);
            }
        } else {
            quotedInfoDTO.setQuotedEnable(false);
            quotedInfoDTO.setQuotedStatusType(QuotedStatusType.UNSUPPORTED);
        }
        return quotedInfoDTO;
    }


    /**
     * StringUtils.equals accepts null, so a null or any non-"smart" mode disables quoting instead
     * of throwing. For example, "smart" with maxTurnRounds 3 gives NORMAL, and "smart" with 0
     * gives UNSUPPORTED.
     */
    public static QuotedInfoDTO buildOriginQuotedInfoByMode(String conversationMode, QuerySentence completedQuery) {
        QuotedInfoDTO quotedInfoDTO = new QuotedInfoDTO();
        quotedInfoDTO.setQuotedQuery(completedQuery);
        if (StringUtils.equals(conversationMode, "smart") && CopilotConfig.getInstance().getMaxTurnRounds() > 0) {
            quotedInfoDTO.setQuotedEnable(true);
            quotedInfoDTO.setQuotedStatusType(QuotedStatusType.NORMAL);
        } else {
            quotedInfoDTO.setQuotedEnable(false);
            quotedInfoDTO.setQuotedStatusType(QuotedStatusType.UNSUPPORTED);
        }
        return quotedInfoDTO;


    }
}
