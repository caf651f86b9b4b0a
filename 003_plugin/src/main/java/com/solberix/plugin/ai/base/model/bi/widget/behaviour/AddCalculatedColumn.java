/*
 * Describes one preprocessing step that adds a derived column: its name, a formula string, the ids
 * of the fields it draws on, and, when set, the SwiftComputeType it corresponds to. It is a plain
 * value holder. Equality and hashing cover all four fields, so two steps with the same name and
 * formula but different field lists or compute types are distinct.
 */
package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.Model;
import com.solberix.plugin.ai.base.model.bi.widget.base.SwiftComputeType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@Model("AddCalculatedColumn")
public class AddCalculatedColumn implements PreprocessingBehaviour {

    /**
     * 计算列名称
     */
    private String name;

    /**
     * 计算公式
     */
    private String formula;

    /**
     * 字段ID
     */
    private List<String> fieldIds;

    /**
     * 当前行为是否可以转化为无代码计算
     **/
    @Nullable
    private SwiftComputeType originalComputeType;

    public AddCalculatedColumn() {
    }

    public String getName() {
        return this.name;
    }

    public String getFormula() {
        return this.formula;
    }

    public List<String> getFieldIds() {
        return this.fieldIds;
    }

    /**
     * Null means no compute type is recorded, so callers must check before using the value.
     */
    @Nullable
    public SwiftComputeType getOriginalComputeType() {
        return this.originalComputeType;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setFormula(final String formula) {
        this.formula = formula;
    }

    /**
     * The list object passed in is stored and later returned as is, so changing that list
     * afterwards changes this column's equality and hash.
     */
    public void setFieldIds(final List<String> fieldIds) {
        this.fieldIds = fieldIds;
    }

    public void setOriginalComputeType(@Nullable final SwiftComputeType originalComputeType) {
        this.originalComputeType = originalComputeType;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AddCalculatedColumn)) return false;
        final AddCalculatedColumn other = (AddCalculatedColumn) o;
        // Fields are checked in declaration order: name, formula, fieldIds, then
        // originalComputeType.
        if (!other.canEqual((Object) this)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$formula = this.getFormula();
        final Object other$formula = other.getFormula();
        if (this$formula == null ? other$formula != null : !this$formula.equals(other$formula)) return false;
        final Object this$fieldIds = this.getFieldIds();
        final Object other$fieldIds = other.getFieldIds();
        // List equality is element by element and order matters, so ids [a, b] and [b, a] make
        // different columns.
        if (this$fieldIds == null ? other$fieldIds != null : !this$fieldIds.equals(other$fieldIds)) return false;
        final Object this$originalComputeType = this.getOriginalComputeType();
        final Object other$originalComputeType = other.getOriginalComputeType();
        if (this$originalComputeType == null ? other$originalComputeType != null : !this$originalComputeType.equals(other$originalComputeType))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AddCalculatedColumn;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $formula = this.getFormula();
        result = result * PRIME + ($formula == null ? 43 : $formula.hashCode());
        final Object $fieldIds = this.getFieldIds();
        result = result * PRIME + ($fieldIds == null ? 43 : $fieldIds.hashCode());
        final Object $originalComputeType = this.getOriginalComputeType();
        // With every field null the running hash goes 102, 6061, 357642 and ends at 21100921. A
        // set originalComputeType adds an enum hash instead; that hash is identity-based, so the
        // result differs between runs.
        result = result * PRIME + ($originalComputeType == null ? 43 : $originalComputeType.hashCode());
        return result;
    }

    public String toString() {
        return "AddCalculatedColumn(name=" + this.getName() + ", formula=" + this.getFormula() + ", fieldIds=" + this.getFieldIds() + ", originalComputeType=" + this.getOriginalComputeType() + ")";
    }
}
