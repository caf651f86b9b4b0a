package com.solberix.plugin.conversation.api.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * A subject the user may manage, with its available tables.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SimpleSubjectTableInfo {

    private String subjectId;
    private String subjectName;
    private List<SimpleTableInfo> tables;

    /**
     * A table of the subject: its name and the name shown to users.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SimpleTableInfo {
        private String name;
        private String transferName;
    }
}
