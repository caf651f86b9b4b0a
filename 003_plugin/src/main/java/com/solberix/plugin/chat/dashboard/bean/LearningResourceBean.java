package com.solberix.plugin.chat.dashboard.bean;

import com.solberix.plugin.chat.dashboard.meta.SubjectResourceType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * A published dashboard or widget to learn: its id, the entry's display name as title, whether it
 * is a whole dashboard or one widget, the directory path, its subject and its tags.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LearningResourceBean {
    private String id;
    private String title;
    private SubjectResourceType resourceType;
    private List<String> pathList;
    private String subjectId;
    private String subjectName;
    private List<String> tags;
}
