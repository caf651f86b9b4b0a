/*
 * Plain Lombok bean for a document's id, title and content.
 */
package com.solberix.plugin.conversation.api.bean;

import lombok.Data;

/**
 * 知识管理系统中按问句查到的一篇文档
 */
@Data
public class KmsDoc {
    private String id;
    private String title;
    private String content;
}
