/*
 * A Lombok data holder wrapping the seat items; a builder that omits items leaves the list null.
 */
package com.solberix.plugin.dora.auth.service.dto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户名额可用情况：每个授权用户类型一项。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoraUserSeatAvailabilityDTO {
    private List<DoraUserSeatItemDTO> items;
}
