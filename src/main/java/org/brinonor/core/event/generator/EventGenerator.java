package org.brinonor.core.event.generator;

import org.brinonor.core.event.Event;

/**
 * Makes events of one stream.
 */
public interface EventGenerator {

    /**
     * The values must be in the order of the attribute names the generator was created with.
     */
    Event createEvent(Object[] values);

    class DefaultFactory {

        /**
         * streamId is final so the anonymous class can capture it. The event holds the passed
         * values array itself.
         */
        public static EventGenerator create(final String streamId, String[] names, Class[] types) {
            return new EventGenerator() {
                public Event createEvent(Object[] values) {
                    return new Event(streamId, values);
                }
            };
        }
    }
}
