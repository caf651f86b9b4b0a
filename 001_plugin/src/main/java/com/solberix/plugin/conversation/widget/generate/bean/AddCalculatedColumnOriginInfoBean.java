/*
 * Lombok value holder pairing a compute type with the names of the fields it uses, filled through
 * its two-argument constructor.
 */
package com.solberix.plugin.conversation.widget.generate.bean;

import com.solberix.plugin.conversation.model.bi.widget.base.SwiftComputeType;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class AddCalculatedColumnOriginInfoBean {
    private SwiftComputeType swiftComputeType;
    private List<String> usedFields;
}
