/*
 * Plain Lombok bean; the all-args constructor takes the feedback type first and the detail text
 * second.
 */
package com.solberix.plugin.conversation.bean.feedback;

import com.solberix.plugin.ai.base.monitor.record.FeedbackType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一条用户反馈：点赞或点踩，点踩时 detail 为点踩的原因
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FeedbackDetailBean {
    private FeedbackType feedbackType;

    private String detail;
}
