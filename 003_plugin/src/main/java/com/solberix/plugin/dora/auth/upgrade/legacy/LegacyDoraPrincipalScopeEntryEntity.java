/*
 * Maps the legacy principal scope table so its rows can be read for migration; Lombok generates
 * the getters the transfer calls, and equality also compares the base entity's fields.
 */
package com.solberix.plugin.dora.auth.upgrade.legacy;

import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.EnumType;
import com.fr.third.javax.persistence.Enumerated;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@Entity
@EqualsAndHashCode(callSuper = true)
@Table(name = "fine_dora_auth_principal_scope_entry")
public class LegacyDoraPrincipalScopeEntryEntity extends BaseEntity {
    /**
     * Enums are stored by constant name, so renaming a constant would leave existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "principal_type", length = 32, nullable = false)
    private DoraPrincipalType principalType;

    /**
     * Free-form principal identifier of up to 128 characters, required like every column here.
     */
    @Column(name = "principal_id", length = 128, nullable = false)
    private String principalId;

    @Column(name = "resource_type", length = 128, nullable = false)
    private String resourceType;

    @Enumerated(EnumType.STRING)
    @Column(name = "scope", length = 32, nullable = false)
    private DoraResourceScope scope;

    @Enumerated(EnumType.STRING)
    @Column(name = "effect", length = 16, nullable = false)
    private DoraAuthEffect effect;
}
