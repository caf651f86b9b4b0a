/*
 * Lombok data holder for one metric's change: start value, end value and fluctuation, with
 * nullable growth rate and contribution.
 */
package com.solberix.plugin.conversation.dto.attribution.decomposition;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DecompositionResult {
    private Double startValue;
    private Double endValue;
    private Double fluctuation;
    @Nullable
    private Double growthRate;
    @Nullable
    private Double contribution;
}
