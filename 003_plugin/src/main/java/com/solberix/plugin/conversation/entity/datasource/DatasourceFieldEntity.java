/*
 * Maps one described column of a data source table to a row of fine_ai_datasource_field. Lombok's
 * @Data generates the getters, setters, equals, hashCode and toString from the fields below.
 */
package com.solberix.plugin.conversation.entity.datasource;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;

/**
 * 表列描述持久化实体（独立表）
 */
@Entity
@Table(name = "fine_ai_datasource_field")
@Data
public class DatasourceFieldEntity extends BaseEntity {

    /**
     * datasource_id and field_name are the only columns declared non-null; table_id may be left
     * null.
     */
    @Column(name = "datasource_id", length = 64, nullable = false)
    private String datasourceId;

    @Column(name = "table_id", length = 64)
    private String tableId;

    @Column(name = "field_name", nullable = false)
    private String fieldName;

    @Column(name = "field_alias")
    private String fieldAlias;

    @Column(name = "field_type", length = 32)
    private String fieldType;

    @Column(name = "description", length = 16777216)
    private String description;

    @Column(name = "sample_value", length = 16777216)
    private String  sampleValue;

    /**
     * Starts at 0 rather than null, so a row saved without an explicit ordinal stores 0.
     */
    @Column(name = "ordinal")
    private Integer ordinal = 0;

}
