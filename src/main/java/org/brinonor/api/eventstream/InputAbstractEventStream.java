package org.brinonor.api.eventstream;

import java.util.Arrays;

import org.brinonor.core.exception.InvalidQueryException;

/**
 * Definition of an input stream: its id and its attribute names, in the order of an event's values.
 */
public class InputAbstractEventStream {

    private final String streamId;
    private final String[] names;

    public InputAbstractEventStream(String streamId, String[] names, Class[] types) {
        this.streamId = streamId;
        this.names = names;
    }

    public String getStreamId() {
        return streamId;
    }

    /**
     * Returns the position of the attribute that a reference of the form Stream.attribute names.
     */
    public int indexOf(String reference) throws InvalidQueryException {
        int index = -1;
        // The dot is part of the prefix, so with stream id "Quotes" the reference "QuotesX.price"
        // does not match. "Quotes.price" is looked up as "price".
        if (reference.startsWith(streamId + ".")) {
            index = Arrays.asList(names).indexOf(reference.substring(streamId.length() + 1));
        }
        // A reference to another stream and an unknown attribute both end here, so callers never
        // receive -1.
        if (index < 0) {
            throw new InvalidQueryException("No attribute " + reference + " in stream " + streamId);
        }
        return index;
    }
}
