/*
 * Nests field-level aliases under a table: the table name, its own aliases and a FieldAliasesBean
 * list for its fields.
 */
package com.solberix.plugin.conversation.bean.copilot;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TableFieldAliasesBean {
   private String name;
   private List<String> tableAliases;
   private List<FieldAliasesBean> tableFields;
}
