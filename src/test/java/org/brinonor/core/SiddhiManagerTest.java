/*
 * Tests the engine on one Quotes stream. Each test builds queries that filter on the symbol,
 * registers callbacks that record what they get as text, calls update and sends events through one
 * input handler. It then compares the whole record as one string. The tests cover filtering,
 * routing by output stream id, output order, invalid references and the effect of update.
 */
package org.brinonor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.brinonor.api.QueryFactory;
import org.brinonor.api.condition.where.ConditionOperator;
import org.brinonor.api.eventstream.InputAbstractEventStream;
import org.brinonor.core.event.Event;
import org.brinonor.core.event.generator.EventGenerator;
import org.brinonor.core.exception.InvalidQueryException;
import org.brinonor.core.node.CallbackHandler;
import org.brinonor.core.node.InputHandler;
import org.junit.Before;
import org.junit.Test;

public class SiddhiManagerTest {

    private final SiddhiManager siddhiManager = new SiddhiManager();
    private final QueryFactory qf = SiddhiManager.getQueryFactory();
    /**
     * The stream definition and the generator use the same attribute order, so symbol is index 0,
     * price 1 and volume 2 in both the queries and the events.
     */
    private final InputAbstractEventStream stream = new InputAbstractEventStream("Quotes",
            new String[]{"symbol", "price", "volume"}, new Class[]{String.class, Double.class, Integer.class});
    private final EventGenerator generator = EventGenerator.DefaultFactory.create("Quotes",
            new String[]{"symbol", "price", "volume"}, new Class[]{String.class, Double.class, Integer.class});
    private final List<String> received = new ArrayList<String>();
    private InputHandler inputHandler;

    @Before
    public void addStream() {
        // The handler is made before any query is added and still sees later queries, because it
        // holds the manager's live lists.
        inputHandler = siddhiManager.addInputEventStream(stream);
    }

    private void addQuery(String output, String first, String[] others, String symbol) throws InvalidQueryException {
        // Every query keeps only events whose Quotes.symbol equals the given symbol.
        siddhiManager.addQuery(qf.createQuery(output, qf.output(first, others), qf.from(stream),
                qf.condition("Quotes.symbol", ConditionOperator.EQUAL, symbol)));
    }

    private void addCallback(final String streamId) {
        siddhiManager.addCallback(new CallbackHandler(streamId) {
            @Override
            public void callBack(Event event) {
                // Records entries such as "B:B[S1, 3]": the callback's id, then Event.toString,
                // which is the event's stream id followed by its values.
                received.add(streamId + ":" + event);
            }
        });
    }

    private void send(String symbol, double price, int volume) {
        inputHandler.sendEvent(generator.createEvent(new Object[]{symbol, price, volume}));
    }

    @Test
    public void conditionFiltersAndEachCallbackGetsItsOutputStream() throws Exception {
        addQuery("A", "symbol=Quotes.symbol", new String[]{"volume=Quotes.volume"}, "S0");
        addQuery("B", "symbol=Quotes.symbol", new String[]{"volume=Quotes.volume"}, "S1");
        addCallback("A");
        addCallback("B");
        siddhiManager.update();

        // S1 passes only query B, S2 passes neither, and S0 passes only A. So B's callback fires
        // first and A's second, and nothing is recorded for S2.
        send("S1", 10.0, 3);
        send("S2", 10.0, 4);
        send("S0", 9.5, 5);

        assertEquals("[B:B[S1, 3], A:A[S0, 5]]", received.toString());
    }

    @Test
    public void outputHoldsTheAttributesInTheGivenOrder() throws Exception {
        addQuery("Out", "volume=Quotes.volume", new String[]{"symbol=Quotes.symbol", "price=Quotes.price"}, "S0");
        addCallback("Out");
        siddhiManager.update();

        send("S0", 9.5, 7);

        // The first output entry is volume, so the event reads 7, then S0 and 9.5.
        assertEquals("[Out:Out[7, S0, 9.5]]", received.toString());
    }

    @Test
    public void referenceToAnotherStreamOrAMissingAttributeIsInvalid() {
        for (String reference : new String[]{"Other.symbol", "Quotes.name"}) {
            try {
                // Here the bad reference is in the output list, so the Query constructor throws
                // while resolving output indexes.
                addQuery("Out", "x=" + reference, new String[0], "S0");
                fail(reference + " was accepted");
            } catch (InvalidQueryException expected) {
            }
            try {
                // Here the output is valid and the bad reference sits in the condition, so the
                // throw comes from resolving the condition index.
                siddhiManager.addQuery(qf.createQuery("Out", qf.output("symbol=Quotes.symbol", new String[0]),
                        qf.from(stream), qf.condition(reference, ConditionOperator.EQUAL, "S0")));
                fail(reference + " was accepted in the condition");
            } catch (InvalidQueryException expected) {
            }
        }
    }

    @Test
    public void queriesAndCallbacksApplyOnlyAfterUpdate() throws Exception {
        addQuery("Out", "symbol=Quotes.symbol", new String[0], "S0");
        addCallback("Out");
        // Before update the live lists are still empty, so this event reaches no query.
        send("S0", 10.0, 1);
        assertEquals(0, received.size());

        siddhiManager.update();
        send("S0", 10.0, 2);
        assertEquals("[Out:Out[S0]]", received.toString());
    }
}
