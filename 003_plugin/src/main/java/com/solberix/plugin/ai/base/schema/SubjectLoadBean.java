/*
 * Carries what is loaded for one subject: its schema, lists of table, custom-word and
 * dimension-enum alias DTOs, parameter DTOs, and two string-keyed Boolean maps. The class writes
 * its own getters, setters, equals, hashCode and toString. Lombok's @Data generates only what a
 * class does not already declare, so these hand-written methods are the ones in use and must be
 * edited when a field is added. Both constructors come from Lombok: the no-argument one keeps the
 * empty HashMap initializers, while the all-arguments one assigns all seven values in declaration
 * order and can leave the maps null.
 */
package com.solberix.plugin.ai.base.schema;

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

    /**
     * 主题模型
     */
    private SubjectSchemaBean subjectSchemaBean;

    /**
     * 表别名列表
     */
    private List<TableAliasesDTO> tableAliasesDTOList;

    /**
     * 自定义词列表
     */
    private List<CustomWordsAliasesDTO> customWordsAliasesDTOList;

    /**
     * 维度枚举值列表
     */
    private List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOList;

    /**
     * 参数列表
     */
    private List<ConversationParamDTO> paramDTOList;

    /**
     * Starts as an empty HashMap, like caseSensitiveFieldMap below; values are Boolean, so looking
     * up an absent key yields null rather than false.
     */
    private Map<String, Boolean> fieldFuzzyMap = new HashMap<>();

    /**
     * 字段名是否区分大小写
     */
    private Map<String, Boolean> caseSensitiveFieldMap = new HashMap<>();


    /**
     * Getters return the stored references themselves. Changing a returned list or map therefore
     * changes this bean and, because equals and hashCode read these values, its hash code too.
     */
    public SubjectSchemaBean getSubjectSchemaBean() {
        return subjectSchemaBean;
    }

    public List<TableAliasesDTO> getTableAliasesDTOList() {
        return tableAliasesDTOList;
    }

    public List<CustomWordsAliasesDTO> getCustomWordsAliasesDTOList() {
        return customWordsAliasesDTOList;
    }

    public List<DimensionEnumAliasesDTO> getDimensionEnumAliasesDTOList() {
        return dimensionEnumAliasesDTOList;
    }

    public List<ConversationParamDTO> getParamDTOList() {
        return paramDTOList;
    }

    public Map<String, Boolean> getFieldFuzzyMap() {
        return fieldFuzzyMap;
    }

    public Map<String, Boolean> getCaseSensitiveFieldMap() {
        return caseSensitiveFieldMap;
    }

    /**
     * Setters store the passed reference as is, so later changes made by the caller show through
     * this bean.
     */
    public void setSubjectSchemaBean(SubjectSchemaBean subjectSchemaBean) {
        this.subjectSchemaBean = subjectSchemaBean;
    }

    public void setTableAliasesDTOList(List<TableAliasesDTO> tableAliasesDTOList) {
        this.tableAliasesDTOList = tableAliasesDTOList;
    }

    public void setCustomWordsAliasesDTOList(List<CustomWordsAliasesDTO> customWordsAliasesDTOList) {
        this.customWordsAliasesDTOList = customWordsAliasesDTOList;
    }

    public void setDimensionEnumAliasesDTOList(List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOList) {
        this.dimensionEnumAliasesDTOList = dimensionEnumAliasesDTOList;
    }

    public void setParamDTOList(List<ConversationParamDTO> paramDTOList) {
        this.paramDTOList = paramDTOList;
    }

    /**
     * Replaces the whole map; null is accepted, and equals, hashCode and toString then treat the
     * field as null.
     */
    public void setFieldFuzzyMap(Map<String, Boolean> fieldFuzzyMap) {
        this.fieldFuzzyMap = fieldFuzzyMap;
    }

    public void setCaseSensitiveFieldMap(Map<String, Boolean> caseSensitiveFieldMap) {
        this.caseSensitiveFieldMap = caseSensitiveFieldMap;
    }

    /**
     * Compares all seven fields in declaration order through their getters and stops at the first
     * mismatch; two nulls count as equal, but a null map and an empty map do not.
     */
    @java.lang.Override
    public boolean equals(final java.lang.Object o) {
        if (o == this) return true;
        if (!(o instanceof SubjectLoadBean)) return false;
        final SubjectLoadBean other = (SubjectLoadBean) o;
        // Asks the other object whether it accepts this one, so a subclass that overrides canEqual
        // can refuse equality with a plain SubjectLoadBean and keep equals symmetric.
        if (!other.canEqual((java.lang.Object) this)) return false;
        final java.lang.Object this$subjectSchemaBean = this.getSubjectSchemaBean();
        final java.lang.Object other$subjectSchemaBean = other.getSubjectSchemaBean();
        if (this$subjectSchemaBean == null ? other$subjectSchemaBean != null : !this$subjectSchemaBean.equals(other$subjectSchemaBean))
            return false;
        final java.lang.Object this$tableAliasesDTOList = this.getTableAliasesDTOList();
        final java.lang.Object other$tableAliasesDTOList = other.getTableAliasesDTOList();
        if (this$tableAliasesDTOList == null ? other$tableAliasesDTOList != null : !this$tableAliasesDTOList.equals(other$tableAliasesDTOList))
            return false;
        final java.lang.Object this$customWordsAliasesDTOList = this.getCustomWordsAliasesDTOList();
        final java.lang.Object other$customWordsAliasesDTOList = other.getCustomWordsAliasesDTOList();
        if (this$customWordsAliasesDTOList == null ? other$customWordsAliasesDTOList != null : !this$customWordsAliasesDTOList.equals(other$customWordsAliasesDTOList))
            return false;
        final java.lang.Object this$dimensionEnumAliasesDTOList = this.getDimensionEnumAliasesDTOList();
        final java.lang.Object other$dimensionEnumAliasesDTOList = other.getDimensionEnumAliasesDTOList();
        if (this$dimensionEnumAliasesDTOList == null ? other$dimensionEnumAliasesDTOList != null : !this$dimensionEnumAliasesDTOList.equals(other$dimensionEnumAliasesDTOList))
            return false;
        final java.lang.Object this$paramDTOList = this.getParamDTOList();
        final java.lang.Object other$paramDTOList = other.getParamDTOList();
        if (this$paramDTOList == null ? other$paramDTOList != null : !this$paramDTOList.equals(other$paramDTOList))
            return false;
        final java.lang.Object this$fieldFuzzyMap = this.getFieldFuzzyMap();
        final java.lang.Object other$fieldFuzzyMap = other.getFieldFuzzyMap();
        if (this$fieldFuzzyMap == null ? other$fieldFuzzyMap != null : !this$fieldFuzzyMap.equals(other$fieldFuzzyMap))
            return false;
        final java.lang.Object this$caseSensitiveFieldMap = this.getCaseSensitiveFieldMap();
        final java.lang.Object other$caseSensitiveFieldMap = other.getCaseSensitiveFieldMap();
        if (this$caseSensitiveFieldMap == null ? other$caseSensitiveFieldMap != null : !this$caseSensitiveFieldMap.equals(other$caseSensitiveFieldMap))
            return false;
        return true;
    }

    /**
     * Protected so subclasses can narrow it; it must stay consistent with equals, which calls it
     * on the other object.
     */
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof SubjectLoadBean;
    }

    @java.lang.Override
    public int hashCode() {
        // Combines each field's hash as result * 59 + hash, using 43 for null, and int overflow
        // wraps silently. Example: with a null schema the first step gives 1 * 59 + 43 = 102. An
        // empty map contributes 0, so a bean built with the no-argument constructor hashes
        // differently from one whose maps are null.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $subjectSchemaBean = this.getSubjectSchemaBean();
        result = result * PRIME + ($subjectSchemaBean == null ? 43 : $subjectSchemaBean.hashCode());
        final java.lang.Object $tableAliasesDTOList = this.getTableAliasesDTOList();
        result = result * PRIME + ($tableAliasesDTOList == null ? 43 : $tableAliasesDTOList.hashCode());
        final java.lang.Object $customWordsAliasesDTOList = this.getCustomWordsAliasesDTOList();
        result = result * PRIME + ($customWordsAliasesDTOList == null ? 43 : $customWordsAliasesDTOList.hashCode());
        final java.lang.Object $dimensionEnumAliasesDTOList = this.getDimensionEnumAliasesDTOList();
        result = result * PRIME + ($dimensionEnumAliasesDTOList == null ? 43 : $dimensionEnumAliasesDTOList.hashCode());
        final java.lang.Object $paramDTOList = this.getParamDTOList();
        result = result * PRIME + ($paramDTOList == null ? 43 : $paramDTOList.hashCode());
        final java.lang.Object $fieldFuzzyMap = this.getFieldFuzzyMap();
        result = result * PRIME + ($fieldFuzzyMap == null ? 43 : $fieldFuzzyMap.hashCode());
        final java.lang.Object $caseSensitiveFieldMap = this.getCaseSensitiveFieldMap();
        result = result * PRIME + ($caseSensitiveFieldMap == null ? 43 : $caseSensitiveFieldMap.hashCode());
        return result;
    }

    @java.lang.Override
    public java.lang.String toString() {
        // Concatenates each field's own toString in declaration order, so large alias lists make
        // the result long; a null field prints as null.
        return "SubjectLoadBean(subjectSchemaBean=" + this.getSubjectSchemaBean() + ", tableAliasesDTOList=" + this.getTableAliasesDTOList() + ", customWordsAliasesDTOList=" + this.getCustomWordsAliasesDTOList() + ", dimensionEnumAliasesDTOList=" + this.getDimensionEnumAliasesDTOList() + ", paramDTOList=" + this.getParamDTOList() + ", fieldFuzzyMap=" + this.getFieldFuzzyMap() + ", caseSensitiveFieldMap=" + this.getCaseSensitiveFieldMap() + ")";
    }
}
