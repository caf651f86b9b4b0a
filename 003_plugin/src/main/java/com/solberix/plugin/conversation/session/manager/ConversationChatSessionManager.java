/*
 * Keeps conversation chat sessions in a local Caffeine cache that expires each entry 30 minutes
 * after its last access. Alongside it, a named FineMap from FineCollections records each user's
 * active sessions with a last-touch time. A local reverse map links session ids to user ids so
 * that getSession and the cache's removal listener can find the owner. putSession only caches a
 * session, and addActiveUserSession separately registers it as active. Eviction or invalidation
 * closes the session and removes its tracking entries; checkAndGetActiveUserSessionToClean only
 * selects the oldest sessions beyond the configured limit.
 */
package com.solberix.plugin.conversation.session.manager;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.config.HistoryConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.utils.CollectionUtils;
import com.fr.collections.FineCollections;
import com.fr.collections.api.FineMap;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.essential.caffeine.cache.RemovalCause;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.lang3.tuple.MutablePair;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@AutoBind
public class ConversationChatSessionManager implements ChatSessionManager<ConversationChatSession> {

    /**
     * Used as the expire-after-access window of the session cache.
     */
    public static final int SUBJECT_DURATION_MINUTES = 30;

    /**
     * 问答会话缓存，访问后30分钟未再访问则过期
     */
    private final Cache<String, ConversationChatSession> chatSessionCache = buildChatSessionCache();

    /**
     * 活跃用户会话集群Map的名称
     */
    private static final String AI_CONVERSATION_ACTIVE_USER_SESSION = "aiConversationActiveUserSessionMap";

    /**
     * Read once at class initialisation, so later changes to the configured maximum are not seen
     * by this class.
     */
    private static final int MAX_ACTIVE_USER_SESSION = HistoryConfig.getInstance().getMaxActiveSession();

    /**
     * key: userId， value: {sessionId：最后更新时间}
     */
    private final FineMap<String, Set<MutablePair<String, Long>>> activeUserSessionInfoMap =
            FineCollections.getInstance().getClient().getMap(AI_CONVERSATION_ACTIVE_USER_SESSION);

    /**
     * Filled by addActiveUserSession and emptied by cleanActiveUserSession; a session that was
     * never added here has no owner to update or clean.
     */
    private final Map<String, String> activeSessionToUserIdMap = new ConcurrentHashMap<>();

    private Cache<String, ConversationChatSession> buildChatSessionCache() {
        return Caffeine.newBuilder()
                .initialCapacity(10)
                .expireAfterAccess(SUBJECT_DURATION_MINUTES, TimeUnit.MINUTES)
                .removalListener((sessionId, session, cause) -> {
                    FineLoggerFactory.getLogger().info("session closed, session id: " + sessionId + ", cause: " + cause);
                    // A put under an existing id reports REPLACED, and that case skips close and
                    // cleanup so the id stays tracked as active. Expiry, invalidate and
                    // invalidateAll all pass this check.
                    if (cause != RemovalCause.REPLACED) {
                        ((ConversationChatSession) session).close();
                        // The user id is null for a session never registered as active, and
                        // cleanActiveUserSession then returns at once.
                        cleanActiveUserSession((String) sessionId, activeSessionToUserIdMap.get((String) sessionId));
                    }
                })
                .build();
    }

    @Override
    public Optional<ConversationChatSession> getSession(String sessionId) {
        // getIfPresent counts as an access, so a found session's 30-minute expiry restarts along
        // with its active timestamp.
        Optional<ConversationChatSession> sessionOpt = Optional.ofNullable(chatSessionCache.getIfPresent(sessionId));
        if (sessionOpt.isPresent()) {
            updateActiveUserSession(sessionId, activeSessionToUserIdMap.get(sessionId));
        }
        return sessionOpt;
    }

    @Override
    public void putSession(ConversationChatSession conversationSession) {
        // Keyed by getChatSessionId.
        chatSessionCache.put(conversationSession.getChatSessionId(), conversationSession);
        FineLoggerFactory.getLogger().info("cache conversation chat session, id: " + conversationSession.getChatSessionId());
    }

    @Override
    public void closeSession(String sessionId) {
        // Invalidation triggers the removal listener, which closes the session and drops its
        // active-user entries.
        chatSessionCache.invalidate(sessionId);
        FineLoggerFactory.getLogger().info("invalidate conversation chat session, session id: " + sessionId);

    }

    @Override
    public void clearSessionCache() {
        chatSessionCache.invalidateAll();
        FineLoggerFactory.getLogger().info("clear all conversation chat session cache");
    }

    public void addActiveUserSession(String sessionId, UserAuthority userAuthority) {
        // Adding the same session twice yields two pairs, since MutablePair equality includes the
        // timestamp. The set is a concurrent one, as the cache's removal listener cleans it on
        // another thread while a request adds to it.
        Set<MutablePair<String, Long>> userSessionIds = activeUserSessionInfoMap.getOrDefault(userAuthority.getUserId(), ConcurrentHashMap.newKeySet());
        userSessionIds.add(new MutablePair<>(sessionId, System.currentTimeMillis()));
        // Written back so the new pair is stored in the FineMap even when getOrDefault returned a
        // fresh set.
        activeUserSessionInfoMap.put(userAuthority.getUserId(), userSessionIds);
        activeSessionToUserIdMap.put(sessionId, userAuthority.getUserId());
    }

    private void updateActiveUserSession(String sessionId, String userId) {
        if (StringUtils.isEmpty(userId)) {
            return;
        }

        if (activeUserSessionInfoMap.containsKey(userId)) {
            Set<MutablePair<String, Long>> userSessions = activeUserSessionInfoMap.get(userId);
            // Only the first pair with this session id is refreshed; if duplicate pairs exist, the
            // others keep their older times.
            userSessions.stream()
                    .filter(infoPair -> StringUtils.equals(sessionId, infoPair.getLeft()))
                    .findFirst()
                    .ifPresent(infoPair -> {
                        infoPair.setRight(System.currentTimeMillis());
                    });
            // Put back so the FineMap holds the changed timestamp.
            activeUserSessionInfoMap.put(userId, userSessions);
        }
    }

    public boolean checkActiveUserSessionExist(String sessionId, UserAuthority userAuthority) {
        Set<MutablePair<String, Long>> userSessions = activeUserSessionInfoMap.get(userAuthority.getUserId());
        if(CollectionUtils.isEmpty(userSessions)){
            return false;
        }
        // True if any pair for the user carries this session id, whatever its age.
        return userSessions.stream()
                .anyMatch(infoPair -> StringUtils.equals(sessionId, infoPair.getLeft()));
    }

    public Set<String> checkAndGetActiveUserSessionToClean(UserAuthority userAuthority) {
        Set<MutablePair<String, Long>> userSessions = activeUserSessionInfoMap.get(userAuthority.getUserId());
        if(CollectionUtils.isEmpty(userSessions)){
            return Collections.emptySet();
        }
        // For example, with a maximum of 5 and 7 pairs, the ids of the 2 pairs with the smallest
        // last-update times are returned. If those pairs share an id, the set holds fewer ids.
        // Nothing is closed or removed here.
        if(userSessions.size() > MAX_ACTIVE_USER_SESSION) {
            int sessionsToClose = userSessions.size() - MAX_ACTIVE_USER_SESSION;
            return userSessions.stream()
                    .sorted(Comparator.comparingLong(MutablePair::getRight))
                    .limit(sessionsToClose)
                    .map(MutablePair::getLeft)
                    .collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

    public void cleanActiveUserSession(String sessionId, String userId) {
        if (StringUtils.isEmpty(userId)) {
            return;
        }

        Set<MutablePair<String, Long>> userSessions = activeUserSessionInfoMap.get(userId);
        if (CollectionUtils.isEmpty(userSessions)) {
            return;
        }

        // Removes every pair with this session id, duplicates included.
        userSessions.removeIf(infoPair -> StringUtils.equals(sessionId, infoPair.getLeft()));
        // An emptied set removes the user's key instead of storing an empty set.
        if (userSessions.isEmpty()) {
            activeUserSessionInfoMap.remove(userId);
        } else {
            activeUserSessionInfoMap.put(userId, userSessions);
        }
        // Reached only when the user's set was non-empty; the early returns above leave any
        // reverse entry in place.
        activeSessionToUserIdMap.remove(sessionId);
    }
}
