/*
 * Reports the license status together with a list of function points, each recording whether a
 * named function is supported.
 */
package com.solberix.plugin.conversation.dto;

import com.solberix.plugin.conversation.lic.LicenseStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LicenseDTO {
    private List<FunctionPoint> functionPoints;
    private LicenseStatus status;

    /**
     * This class has no no-arg constructor, so every instance must be given all three values.
     */
    @Data
    @AllArgsConstructor
    public static class FunctionPoint {
        private int marker;
        private String functionName;
        private boolean supported;
    }

}
