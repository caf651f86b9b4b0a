/*
 * Maps one row of the dora_im_user_match_mode_cfg table, which holds a match mode string for a
 * channel type together with creation and update times. Lombok @Data generates the getters,
 * setters, equals, hashCode and toString.
 */
package com.solberix.plugin.dora.im.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;

@Data
@Entity
@Table(
        name = "dora_im_user_match_mode_cfg",
        indexes = {
                @Index(name = "dora_im_user_match_mode_channel_uk", columnList = "channel_type")
        }
)
public class ImUserMatchModeConfigEntity extends BaseEntity {

    // Limited to 32 characters, as is match_mode; the table declares an index on this column.
    @Column(name = "channel_type", length = 32)
    private String channelType;

    @Column(name = "match_mode", length = 32)
    private String matchMode;

    // Uses Long rather than long, so either time column may be null.
    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
