/*
 * Runs seat-changing actions under a single LockUtil lock, optionally checking the seat limit
 * first, so that checks and the mutations they guard do not interleave across callers. Both
 * methods take the same lock name.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.dora.auth.service.DoraUserSeatLimitService;
import com.solberix.plugin.dora.auth.service.DoraUserSeatMutationService;

import java.util.concurrent.Callable;

@AutoBind
public class FineDoraUserSeatMutationService implements DoraUserSeatMutationService {

    static final String USER_SEAT_MUTATION_LOCK = "dora_auth_user_seat_mutation";

    private final DoraUserSeatLimitService userSeatLimitService;

    public FineDoraUserSeatMutationService() {
        this(ConversationContext.getBean(DoraUserSeatLimitService.class));
    }

    public FineDoraUserSeatMutationService(DoraUserSeatLimitService userSeatLimitService) {
        this.userSeatLimitService = userSeatLimitService;
    }

    @Override
    public <T> T executeSeatCheckedMutation(String userType, int requiredSeatCount, Callable<T> action) throws Exception {
        // The limit check runs inside the lock, so no other caller can take seats between the
        // check and the action. A DoraUserSeatLimitException from the check skips the action, and
        // the finally block releases the lock on every outcome.
        LockUtil.lock(USER_SEAT_MUTATION_LOCK);
        try {
            userSeatLimitService.checkSeatLimit(userType, requiredSeatCount);
            return action.call();
        } finally {
            LockUtil.unlock(USER_SEAT_MUTATION_LOCK);
        }
    }

    @Override
    public <T> T executeSeatMutation(Callable<T> action) throws Exception {
        // Mutations without a check still take the lock, so they cannot run in the middle of
        // another caller's check-then-act.
        LockUtil.lock(USER_SEAT_MUTATION_LOCK);
        try {
            return action.call();
        } finally {
            LockUtil.unlock(USER_SEAT_MUTATION_LOCK);
        }
    }
}
