/*
 * Accepts events one at a time for a benchmark query setup to process.
 */
package org.brinonor.sample.benchmark.query.types;

import org.brinonor.core.event.Event;

public interface QueryProvider {

    public void sendEvent(Event event);
   
    
}
