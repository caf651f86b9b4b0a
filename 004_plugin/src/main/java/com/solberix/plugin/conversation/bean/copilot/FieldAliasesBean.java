/*
 * Links one field name to its list of alias strings in a Lombok data holder.
 */
package com.solberix.plugin.conversation.bean.copilot;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FieldAliasesBean {
    private String fieldName;
    private List<String> fieldAliases;


}
