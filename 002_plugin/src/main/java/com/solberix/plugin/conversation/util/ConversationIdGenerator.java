/*
 * Builds a long id from the current time in milliseconds times 100000, plus a random number from 0
 * to 99999.
 */
package com.solberix.plugin.conversation.util;

import java.util.Random;

public class ConversationIdGenerator {

    private static final Random random = new Random();

    public static long generateId() {
        // 获取当前时间戳
        long timestamp = System.currentTimeMillis();
        // 生成一个0到99999之间的随机数
        long randomNum = random.nextInt(100000);
        // 将时间戳和随机数拼接起来
        return (timestamp * 100000) + randomNum;
    }

}
