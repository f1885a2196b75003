package org.brinonor.core.event;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One event of a stream: the stream id and the attribute values in the stream's order. The fields
 * stay within java.lang, so the server's ObjectInputStream accepts it.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String streamId;
    private final Object[] values;

    public Event(String streamId, Object[] values) {
        this.streamId = streamId;
        this.values = values;
    }

    public String getStreamId() {
        return streamId;
    }

    public Object getNthAttribute(int n) {
        // n must lie within the values array, or ArrayIndexOutOfBoundsException is thrown.
        return values[n];
    }

    @Override
    public String toString() {
        // Prints the stream id and then the values, for example "A[S1, 3]". The tests compare
        // against this form.
        return streamId + Arrays.toString(values);
    }
}
