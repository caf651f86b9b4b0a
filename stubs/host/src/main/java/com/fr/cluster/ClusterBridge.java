package com.fr.cluster;

import com.fr.cluster.core.ClusterNode;

import java.util.UUID;

/**
 * Host stand-in: the BI platform's ClusterBridge, with only the members the plug-in calls.
 */
public class ClusterBridge {
    private static final View VIEW = new View(new ClusterNode(UUID.randomUUID().toString()));
    private static final EventTrigger EVENT_TRIGGER = new EventTrigger();

    /**
     * The stand-in host runs as one node.
     */
    public static boolean isClusterMode() {
        return false;
    }

    public static View getView() {
        return VIEW;
    }

    public static EventTrigger getClusterEventTrigger() {
        return EVENT_TRIGGER;
    }

    /**
     * The nodes as this node sees them: only itself.
     */
    public static final class View {
        private final ClusterNode current;

        private View(ClusterNode current) {
            this.current = current;
        }

        public ClusterNode getCurrent() {
            return current;
        }

        public String getCurrentId() {
            return current.getID();
        }
    }

    /**
     * Sends an event to the other nodes. A single node has none, so nothing is sent.
     */
    public static final class EventTrigger {
        public <T> void fire(Object event, T param) {
        }
    }
}
