/*
 * Pack and subject nodes share one final class told apart by NodeType. Two nodes are equal only
 * when both type and id match.
 */
package com.solberix.common.api.cell.user.authority.structure;

import java.util.Objects;

/**
 * Host stand-in: the BI platform's PackNode, with only the members the plug-in calls.
 */
public interface PackNode extends Node {

    static PackNode pack(String id) {
        return new Pack(NodeType.PACK, id);
    }

    static PackNode subject(String id) {
        return new Pack(NodeType.SUBJECT, id);
    }

    final class Pack implements PackNode {
        private final NodeType type;
        private final String id;

        private Pack(NodeType type, String id) {
            this.type = type;
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public NodeType getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Pack && type == ((Pack) o).type && Objects.equals(id, ((Pack) o).id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, id);
        }
    }
}
