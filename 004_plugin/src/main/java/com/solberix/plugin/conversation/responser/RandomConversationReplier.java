/*
 * Answers any question with one of a fixed set of Chinese holding messages picked at random,
 * ignoring both the question and the user name.
 */
package com.solberix.plugin.conversation.responser;

import com.solberix.plugin.conversation.context.AutoBind;

import java.util.Random;

@AutoBind
public class RandomConversationReplier implements ConversationReplier {
    /**
     * Ten canned messages shared by all instances. Each asks the audience to wait while the system
     * analyses data.
     */
    private static final String[] replies = {
            "各位观众，请大家稍等片刻，我们的系统正在分析数据，很快会为大家展示更多有趣的信息。",
            "尊敬的来宾，系统正在处理数据，请您耐心等待一下，我们即将呈现更多精彩内容。",
            "女士们、先生们，请您稍候片刻，我们的系统正在分析数据，以确保为您提供准确的信息。",
            "各位朋友，非常抱歉让您久等了，系统正在分析数据，我们马上就能继续讲解。",
            "尊敬的参观者，系统正在处理数据，请您稍等一下，我们将继续为您带来更多有趣的展品介绍。",
            "女士们、先生们，请您稍候片刻，我们的系统正在分析数据，以便为您提供更详细的解说。",
            "各位观众，非常抱歉让您等待，系统正在分析数据，我们马上就能继续进行展厅讲解。",
            "尊敬的来宾，请您耐心等待一下，我们的系统正在分析数据，很快就会为您展示更多相关信息。",
            "女士们、先生们，请您稍等片刻，我们的系统正在分析数据，以确保为您提供最准确的展品信息。",
            "各位朋友，非常抱歉让您久等了，我们的系统正在分析数据，我们马上就能继续为您带来精彩的展厅讲解。"
    };

    private final Random random = new Random();

    @Override
    public String reply(String question, String userName) {
        // The bound is exclusive, so with ten replies the index is 0 to 9 and always valid for the
        // array.
        int index = random.nextInt(replies.length);
        return replies[index];
    }
}
