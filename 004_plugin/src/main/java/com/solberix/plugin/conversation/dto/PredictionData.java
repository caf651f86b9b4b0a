/*
 * Holds prediction output as field descriptors and rows of untyped values, plus a nested Point
 * type with ds, yHat and its lower and upper bounds.
 */
package com.solberix.plugin.conversation.dto;

import java.util.List;

import lombok.Data;

@Data
public class PredictionData {
    private List<Field> fields;
    private List<List<Object>> points;

    @Data
    public static class Field {
        private String fieldName;
        private String fieldType;
    }
    @Data
    public static class Point {
        private String ds;
        private Double yHat;
        private Double yHatLower;
        private Double yHatUpper;

    }
}
