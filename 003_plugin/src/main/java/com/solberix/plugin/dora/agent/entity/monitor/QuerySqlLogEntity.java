/*
 * Maps each logged SQL statement to one row of fine_ai_dora_query_sql_log, tied to its query by
 * queryId, which is indexed for lookups.
 */
package com.solberix.plugin.dora.agent.entity.monitor;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 查询sql的日志
 */
@Entity
@Table(name = "fine_ai_dora_query_sql_log",
        indexes = {
                @Index(name = "dora_qsl_query_idx", columnList = "queryId")
        }
)
@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class QuerySqlLogEntity extends BaseEntity {

    // These values equal both the column names and the field names, so one constant can name
    // either in queries.
    public static final String FIELD_QUERY_ID = "queryId";
    public static final String FIELD_CREATED_AT = "createdAt";


    @Column(name = FIELD_QUERY_ID, length = 64, nullable = false)
    private String queryId;

    // A length of 16777216 lets very long SQL text fit.
    @Column(name = "sqlContent", length = 16777216, nullable = false)
    private String sqlContent;

    // A boxed Boolean, so unlike the required columns this flag may be left null.
    @Column(name = "isDirectDatasource")
    private Boolean isDirectDatasource;

    /**
     * 记录创建的时间
     */
    @Column(name = FIELD_CREATED_AT, nullable = false)
    private Long createdAt;

}
