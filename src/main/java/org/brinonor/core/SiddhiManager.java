/*
 * Collects added queries and callbacks in plain pending lists and moves them into copy-on-write
 * lists only at update(). Each input handler made here is given those live lists rather than a
 * copy, so a handler created before a query was added still runs it once update() has moved it
 * over.
 */
package org.brinonor.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.brinonor.api.QueryFactory;
import org.brinonor.api.eventstream.InputAbstractEventStream;
import org.brinonor.api.eventstream.query.Query;
import org.brinonor.core.node.CallbackHandler;
import org.brinonor.core.node.InputHandler;

/**
 * Holds the queries and callbacks of the engine. Added queries and callbacks take effect at the
 * next update().
 */
public class SiddhiManager {

    private static final QueryFactory QUERY_FACTORY = new QueryFactory();

    private final List<Query> addedQueries = new ArrayList<Query>();
    private final List<CallbackHandler> addedCallbacks = new ArrayList<CallbackHandler>();
    // read by the input handlers, possibly from several threads at once
    private final List<Query> queries = new CopyOnWriteArrayList<Query>();
    private final List<CallbackHandler> callbacks = new CopyOnWriteArrayList<CallbackHandler>();

    public static QueryFactory getQueryFactory() {
        return QUERY_FACTORY;
    }

    public InputHandler addInputEventStream(InputAbstractEventStream stream) {
        return new InputHandler(stream.getStreamId(), queries, callbacks);
    }

    public void addQuery(Query query) {
        addedQueries.add(query);
    }

    public void addCallback(CallbackHandler callbackHandler) {
        addedCallbacks.add(callbackHandler);
    }

    /**
     * Each addAll builds one new array, and handlers iterating at that moment keep their old
     * snapshot. Clearing the pending lists keeps a second update() from adding the same entries
     * twice.
     */
    public void update() {
        queries.addAll(addedQueries);
        addedQueries.clear();
        callbacks.addAll(addedCallbacks);
        addedCallbacks.clear();
    }
}
