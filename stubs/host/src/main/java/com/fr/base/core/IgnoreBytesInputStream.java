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
     * Read-ahead of up to tail.length + 2 bytes, held back until it is known whether they are the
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
        // two bytes more of read-ahead: a client may end the body with a CRLF after the tail
        while (!ended && pending.size() <= tail.length + 2) {
            int next = in.read();
            if (next == -1) {
                ended = true;
                Integer[] last = pending.toArray(new Integer[0]);
                int end = last.length >= 2 && last[last.length - 2] == '\r' && last[last.length - 1] == '\n'
                        && !endsWithTail(last, last.length) ? last.length - 2 : last.length;
                if (endsWithTail(last, end)) {
                    for (int i = end - tail.length; i < last.length; i++) {
                        pending.pollLast();
                    }
                }
            } else {
                pending.addLast(next);
            }
        }
        return pending.isEmpty() ? -1 : pending.pollFirst();
    }

    /**
     * Whether the bytes before end end with the tail.
     */
    private boolean endsWithTail(Integer[] bytes, int end) {
        if (end < tail.length) {
            return false;
        }
        for (int i = 0; i < tail.length; i++) {
            if (bytes[end - tail.length + i].byteValue() != tail[i]) {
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
