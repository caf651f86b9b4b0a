/*
 * Groups the widget, measure and report ID lists for one subject, with both an empty and an
 * all-fields constructor.
 */
package com.solberix.plugin.conversation.bean.session;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubjectResourceTrackBean {
    /**
     * All three lists stay null after the no-args constructor until set.
     */
    private List<String> widgetIds;
    private List<String> measureIds;
    private List<String> reportIds;
}
