package com.solberix.plugin.conversation.dto;

import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 修改自定义词别名传输对象
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CustomWordsAliasesDTO {
    /**
     * 句子
     */
    private QuerySentence sentence;

    /**
     * 别名列表
     */
    private List<String> aliases;
}
