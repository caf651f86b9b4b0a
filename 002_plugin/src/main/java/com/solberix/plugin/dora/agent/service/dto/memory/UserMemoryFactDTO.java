/*
 * Lombok supplies accessors, a builder and constructors; confidence is a nullable Double, readonly
 * is a primitive boolean that defaults to false, and createdAt is text.
 */
package com.solberix.plugin.dora.agent.service.dto.memory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One remembered fact.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserMemoryFactDTO {

    private String id;
    private String content;
    private String category;
    private Double confidence;
    private String createdAt;
    private String source;
    private String sourceError;
    private boolean readonly;
}
