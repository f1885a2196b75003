package org.brinonor.core.node;

import org.brinonor.core.event.Event;

/**
 * Receives the events that queries emit under its stream id.
 */
public abstract class CallbackHandler {

    private final String streamId;

    public CallbackHandler(String streamId) {
        this.streamId = streamId;
    }

    /**
     * This id is compared with equals against the output event's stream id, so it must match the
     * query's output stream id exactly.
     */
    public String getStreamId() {
        return streamId;
    }

    public abstract void callBack(Event event);
}
