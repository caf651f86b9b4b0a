/*
 * Mutable holder pairing a concurrent map of string-keyed text buffers with an integer index.
 */
package com.solberix.plugin.ai.base.dto.im;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class IMMessageResponseDTO {
    private Map<String, StringBuilder> messageContents = new ConcurrentHashMap<>();
    /**
     * Starts at 1, not 0.
     */
    private int index = 1;
}
