package org.brinonor.api;

import org.brinonor.api.condition.Condition;
import org.brinonor.api.condition.where.ConditionOperator;
import org.brinonor.api.eventstream.InputAbstractEventStream;
import org.brinonor.api.eventstream.query.Query;
import org.brinonor.core.exception.InvalidQueryException;

/**
 * Builds filter queries. Attribute references have the form Stream.attribute.
 */
public class QueryFactory {

    /**
     * Each entry has the form name=Stream.attribute; the first entry is the output event's first
     * attribute, the others follow in order.
     */
    public String[] output(String first, String[] others) {
        // The array is one longer than others so that first sits at index 0. For first "a=S.x" and
        // others {"b=S.y"}, the result is {"a=S.x", "b=S.y"}. An empty others gives a one-entry
        // array.
        String[] output = new String[others.length + 1];
        output[0] = first;
        System.arraycopy(others, 0, output, 1, others.length);
        return output;
    }

    /**
     * Returns the stream unchanged. The query takes the stream id and the attribute positions from
     * it.
     */
    public InputAbstractEventStream from(InputAbstractEventStream stream) {
        return stream;
    }

    public Condition condition(String reference, ConditionOperator operator, Object value) {
        return new Condition(reference, operator, value);
    }

    public Query createQuery(String outputStreamId, String[] output, InputAbstractEventStream from,
                             Condition condition) throws InvalidQueryException {
        // Throws InvalidQueryException when an output entry or the condition names an attribute
        // the stream lacks.
        return new Query(outputStreamId, output, from, condition);
    }
}
