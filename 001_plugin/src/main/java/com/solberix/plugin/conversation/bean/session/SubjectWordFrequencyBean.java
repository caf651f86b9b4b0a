package com.solberix.plugin.conversation.bean.session;

import com.solberix.plugin.conversation.entity.SubjectWordFrequencyEntity;
import com.solberix.plugin.conversation.type.WordType;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

/**
 * 主题内一个词的使用次数；tableId 和 fieldName 为空时是不属于字段的词
 */
@Data
@NoArgsConstructor
public class SubjectWordFrequencyBean {
    private String subjectId;
    @Nullable
    private String tableId;
    @Nullable
    private String fieldName;
    private String word;
    private WordType type;
    private int count;
    /**
     * Time of the last count, in milliseconds.
     */
    private long updateTime;

    /**
     * Starts at count 0; addCount counts the first use.
     */
    public SubjectWordFrequencyBean(String subjectId, @Nullable String tableId, @Nullable String fieldName, String word, WordType type, long updateTime) {
        this.subjectId = subjectId;
        this.tableId = tableId;
        this.fieldName = fieldName;
        this.word = word;
        this.type = type;
        this.updateTime = updateTime;
    }

    /**
     * Counts one more use and takes the current time as the update time. Synchronized because
     * counts are added outside the statistician's lock.
     */
    public synchronized void addCount() {
        this.count++;
        this.updateTime = System.currentTimeMillis();
    }

    /**
     * The stored type must be the name of a WordType constant, or valueOf throws.
     */
    public static SubjectWordFrequencyBean transferFrom(SubjectWordFrequencyEntity entity) {
        SubjectWordFrequencyBean bean = new SubjectWordFrequencyBean(entity.getSubjectId(), entity.getTableId(),
                entity.getFieldName(), entity.getWord(), WordType.valueOf(entity.getType()), entity.getUpdateTime());
        bean.setCount(entity.getCount());
        return bean;
    }
}
