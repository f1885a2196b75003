package org.brinonor.api.eventstream.query;

import org.brinonor.api.condition.Condition;
import org.brinonor.api.eventstream.InputAbstractEventStream;
import org.brinonor.core.event.Event;
import org.brinonor.core.exception.InvalidQueryException;

/**
 * A filter query: events of the input stream that meet the condition are projected onto the
 * output attributes and emitted under the output stream id.
 */
public class Query {

    private final String outputStreamId;
    private final String inputStreamId;
    private final int[] outputIndexes;
    private final Condition condition;
    private final int conditionIndex;

    /**
     * Each output entry has the form name=Stream.attribute; the output event holds the values in
     * the order of the entries.
     */
    public Query(String outputStreamId, String[] output, InputAbstractEventStream from, Condition condition)
            throws InvalidQueryException {
        this.outputStreamId = outputStreamId;
        this.inputStreamId = from.getStreamId();
        this.outputIndexes = new int[output.length];
        for (int i = 0; i < output.length; i++) {
            // Only the text after the first '=' is looked up, so "volume=Quotes.volume" resolves
            // "Quotes.volume". An entry with no '=' is looked up whole, because indexOf gives -1
            // and the substring then starts at 0.
            outputIndexes[i] = from.indexOf(output[i].substring(output[i].indexOf('=') + 1));
        }
        this.condition = condition;
        // The condition is resolved once here, so a bad condition reference fails when the query
        // is built rather than on each event.
        this.conditionIndex = from.indexOf(condition.getReference());
    }

    /**
     * Returns the output event, or null when the event is of another stream or fails the condition.
     */
    public Event process(String streamId, Event event) {
        // The stream check comes first, so the condition index is never applied to an event of
        // another stream.
        if (!inputStreamId.equals(streamId) || !condition.holds(event.getNthAttribute(conditionIndex))) {
            return null;
        }
        Object[] values = new Object[outputIndexes.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = event.getNthAttribute(outputIndexes[i]);
        }
        return new Event(outputStreamId, values);
    }
}
