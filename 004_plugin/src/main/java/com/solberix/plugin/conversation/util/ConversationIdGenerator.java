/*
 * Builds ids as epoch milliseconds times 100000 plus a random 0 to 99999; ids made in the same
 * millisecond differ only by the random part.
 */
package com.solberix.plugin.conversation.util;

import java.util.Random;

public class ConversationIdGenerator {
    private static final Random random = new Random();

    /**
     * 生成ID，est.13+5=18位
     */
    public static long generateId() {
        long timestamp = System.currentTimeMillis();
        long randomNum = random.nextInt(100000);
        return timestamp * 100000 + randomNum;
    }
}
