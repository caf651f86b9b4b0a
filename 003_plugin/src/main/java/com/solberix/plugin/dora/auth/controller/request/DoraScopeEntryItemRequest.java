/*
 * Holds one scope entry: a resource scope paired with an authorization effect, both enums, so only
 * their declared constants can be bound.
 */
package com.solberix.plugin.dora.auth.controller.request;

import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DoraScopeEntryItemRequest {

    /** 资源范围 */
    private DoraResourceScope scope;

    /** 授权效果 */
    private DoraAuthEffect effect;
}
