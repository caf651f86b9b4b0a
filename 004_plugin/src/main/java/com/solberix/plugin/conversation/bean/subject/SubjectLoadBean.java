/*
 * Lombok data holder that bundles a subject schema with its table, custom-word and dimension-enum
 * alias lists and its parameter list.
 */
package com.solberix.plugin.conversation.bean.subject;

import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectLoadBean {
    private SubjectSchemaBean subjectSchemaBean;
    private List<TableAliasesDTO> tableAliasesDTOList;
    private List<CustomWordsAliasesDTO> customWordsAliasesDTOList;
    private List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOList;
    private List<ConversationParamDTO> paramDTOList;
    /**
     * Starts as an empty HashMap rather than null, but the all-args constructor or the setter can
     * replace it with any map, including null.
     */
    private Map<String, Boolean> fieldFuzzyMap = new HashMap<>();
}
