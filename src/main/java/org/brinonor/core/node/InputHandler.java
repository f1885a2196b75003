package org.brinonor.core.node;

import java.util.List;

import org.brinonor.api.eventstream.query.Query;
import org.brinonor.core.event.Event;

/**
 * Entry point of one input stream. Events are processed in the sending thread: every query on the
 * stream whose condition holds hands its output to the callbacks of its output stream before
 * sendEvent returns.
 */
public class InputHandler {

    private final String streamId;
    private final List<Query> queries;
    private final List<CallbackHandler> callbacks;

    public InputHandler(String streamId, List<Query> queries, List<CallbackHandler> callbacks) {
        this.streamId = streamId;
        // These are the manager's live lists. Changes made by update() show up here without a new
        // handler.
        this.queries = queries;
        this.callbacks = callbacks;
    }

    public void sendEvent(Event event) {
        // Queries run in list order. Each matching callback receives a query's output before the
        // next query runs.
        for (Query query : queries) {
            Event output = query.process(streamId, event);
            if (output == null) {
                continue;
            }
            for (CallbackHandler callback : callbacks) {
                // Several callbacks on one stream id each receive the same output event object.
                if (callback.getStreamId().equals(output.getStreamId())) {
                    callback.callBack(output);
                }
            }
        }
    }
}
