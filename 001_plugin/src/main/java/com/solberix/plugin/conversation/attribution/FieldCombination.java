/*
 * Group of fields to analyse together, tagged with the id of the model they come from.
 */
package com.solberix.plugin.conversation.attribution;

import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FieldCombination {
    private List<TableFieldDataBean> fields;
    private String modelId;
}
