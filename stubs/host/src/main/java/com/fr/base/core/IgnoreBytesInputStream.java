package com.fr.base.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Host stand-in: the BI platform's IgnoreBytesInputStream, with only the members the plug-in calls.
 */
public class IgnoreBytesInputStream extends InputStream {

    private final InputStream in;

    /**
     * The bytes to drop when the stream ends with them.
     */
    private final byte[] tail;

    /**
     * Read-ahead of up to tail.length bytes, held back until it is known whether they are the
     * tail.
     */
    private final Deque<Integer> pending = new ArrayDeque<>();

    private boolean ended;

    public IgnoreBytesInputStream(InputStream in, byte[] tail) {
        this.in = in;
        this.tail = tail;
    }

    @Override
    public int read() throws IOException {
        while (!ended && pending.size() <= tail.length) {
            int next = in.read();
            if (next == -1) {
                ended = true;
                if (endsWithTail()) {
                    pending.clear();
                }
            } else {
                pending.addLast(next);
            }
        }
        return pending.isEmpty() ? -1 : pending.pollFirst();
    }

    private boolean endsWithTail() {
        if (pending.size() != tail.length) {
            return false;
        }
        int i = 0;
        for (int each : pending) {
            if ((byte) each != tail[i++]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
