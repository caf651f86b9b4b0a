package com.solberix.plugin.assistant.general.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One server-sent event of document generation: the content and its DocSendType code.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocResultBean {

    private String content;

    private int type;
}
