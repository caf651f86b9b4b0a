/*
 * Holds one ambiguous word together with the user, subject, table, model and field or dimension
 * context in which it was resolved, plus an ignored flag. Lombok supplies accessors, equality and
 * both an empty and an all-fields constructor, and clone builds its copy through the latter.
 */
package com.solberix.plugin.conversation.bean.session;

import com.solberix.plugin.conversation.type.WordType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DisambiguationBean implements Cloneable{
    /**
     * 歧义词: 可能的概念、维度、指标、总称词
     */
    @Nullable
    private String word;
    /**
     * 歧义类型
     */
    private WordType wordType;

    /**
     * 忽略这个歧义词，不处理
     */
    private boolean ignored;

    /****************************************
     * 用户自己的
     ***************************************/
    /**
     * 用户id
     */
    private String userId;

    /****************************************
     * 主题
     ***************************************/
    /**
     * 主题ID
     */
    private String subjectId;

    /**
     * 表ID
     */
    private String tableId;

    /**
     * modelId
     */
    private String modelId;
    /***************************************
     * 事实表字段相关
     ***************************************/

    private String fieldName;

    /***************************************
     * 维度相关
     ***************************************/

    private String transferName;

    /**
     * 维度枚举
     */
    private String dimensionEnum;

    /**
     * Builds the copy directly instead of calling super.clone(), so no CloneNotSupportedException
     * has to be handled. Each field is passed by reference, and String values are immutable.
     */
    @Override
    public DisambiguationBean clone(){
        // The argument order must match the field declaration order, because @AllArgsConstructor
        // follows it. Adding or reordering a field without updating this call would shift or drop
        // values.
        return new DisambiguationBean(
                this.word,
                this.wordType,
                this.ignored,
                this.userId,
                this.subjectId,
                this.tableId,
                this.modelId,
                this.fieldName,
                this.transferName,
                this.dimensionEnum
        );
    }

}
