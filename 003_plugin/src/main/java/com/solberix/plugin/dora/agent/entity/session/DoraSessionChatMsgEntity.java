package com.solberix.plugin.dora.agent.entity.session;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Dora 会话聊天消息实体
 *
 * @deprecated 已不再使用
 */
@Entity
@Table(name = "dora_agent_session_chat_msg",
        indexes = {
                @Index(name = "idx_dora_sess_chat_session_id", columnList = "session_id")
        })
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
@Deprecated
public class DoraSessionChatMsgEntity extends BaseEntity {

    /**
     * 会话 ID
     */
    @Column(name = "session_id", length = 64, nullable = false)
    private String sessionId;

    /**
     * Query ID（消息唯一标识）
     */
    @Column(name = "query_id", length = 64, nullable = false)
    private String queryId;

    /**
     * 消息顺序号
     */
    @Column(name = "seq")
    private Integer seq;

    /**
     * 聊天消息数据
     */
    @Column(name = "chat_data", length = 16777216)
    private String chatData;
    /**
     * 存储引用前端的时候的格式
     */
    @Column(name = "query_resource_references", length = 16777216)
    private String queryResourceReferences;
}
