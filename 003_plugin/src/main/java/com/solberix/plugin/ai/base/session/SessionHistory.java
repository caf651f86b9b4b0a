package com.solberix.plugin.ai.base.session;

import java.util.List;
import java.util.Optional;

/**
 * T fixes the round type per session kind; the lookups below report absence with Optional.empty,
 * not null.
 */
public interface SessionHistory<T extends HistoryRound> {

    void addRound(T round);


    List<T> getRounds();

    /**
     * 历史最后一轮
     *
     * @return Optional.empty(): 没有历史
     */
    Optional<T> getLastRound();

    /**
     * 正在处理的轮次
     *
     * @return Optional.empty(): 没有正在处理的轮次
     */
    Optional<T> getCurrentRound();

    /**
     * 通过ID获取轮次
     *
     * @param queryId 轮次ID
     * @return Optional.empty(): 不存在该轮次
     */
    Optional<T> getRoundById(String queryId);
}
