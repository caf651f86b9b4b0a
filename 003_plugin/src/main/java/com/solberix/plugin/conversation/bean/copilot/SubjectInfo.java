/*
 * Describes one subject by id and name, together with the table names and KnowledgeBean entries
 * listed under it.
 */
package com.solberix.plugin.conversation.bean.copilot;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubjectInfo {
    private String subjectId;

    private String subjectName;

    private List<String> tableNames;

    private List<KnowledgeBean> knowledges;
}
