package com.solberix.common.api.cell.user.authority.structure;

import java.util.Objects;

/**
 * Host stand-in: the BI platform's PointNode, with only the members the plug-in calls.
 */
public interface PointNode extends Node {

    /**
     * Metrics and dimensions are points of the resource tree.
     */
    @Override
    default NodeType getType() {
        return NodeType.POINT;
    }

    String getId();

    /**
     * A dimension point of a business model.
     */
    static PointNode dimension(String id) {
        return new Point("dimension", id);
    }

    /**
     * An index (metric) point of a business model.
     */
    static PointNode index(String id) {
        return new Point("index", id);
    }

    final class Point implements PointNode {
        private final String kind;
        private final String id;

        private Point(String kind, String id) {
            this.kind = kind;
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Point && Objects.equals(kind, ((Point) o).kind) && Objects.equals(id, ((Point) o).id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(kind, id);
        }
    }
}
