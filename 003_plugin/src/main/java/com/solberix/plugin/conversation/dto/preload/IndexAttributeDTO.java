/*
 * Groups an additive type, non-additive dimension names, window partition field names and a
 * semi-additive calculation type into one Lombok data object; the all-args constructor takes them
 * in that declaration order.
 */
package com.solberix.plugin.conversation.dto.preload;

import com.solberix.plugin.conversation.bean.common.AdditiveType;
import com.solberix.plugin.conversation.bean.common.SemiAdditiveCalculateType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class IndexAttributeDTO {
    private AdditiveType additiveType;
    private List<String> nonAdditiveDimension;
    private List<String> windowPartitionFields;
    private SemiAdditiveCalculateType calculateType;

}
