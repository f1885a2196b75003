/*
 * Serves one client connection by reading serialized Event objects from the socket, accepting only
 * a restricted set of class names, and passing each event to the QueryProvider shared by all
 * connections. When the shared event counter equals the limit, the thread sends one final event,
 * marks sending finished, waits for the provider's callback flag and prints a stats table from
 * RunningTimeStats. The event-based table reads eventMap against EVENT_BASED_SLOTS, and the
 * time-based table reads timeMap against DEFAULT_MS.
 */
package org.brinonor.sample.benchmark.server;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.channels.SocketChannel;

import org.brinonor.core.event.Event;
import org.brinonor.sample.benchmark.SimpleStockQuoteEventGenerator;
import org.brinonor.sample.benchmark.query.types.QueryProvider;
import org.brinonor.sample.benchmark.query.types.SimpleStockQuoteVWAPQueryProvider;

public class ServerThread extends Thread {
    SocketChannel socket;
    /**
     * Every connection's thread shares this object, and it serves as the lock that serialises
     * sending and the limit check.
     */
    QueryProvider queryProvider;
    private boolean eventBased;
    private int limit = 0;

    public ServerThread(SocketChannel socket, QueryProvider queryProvider, int limit, boolean eventBased) {
        this.socket = socket;
        this.queryProvider = queryProvider;
        this.limit = limit;
        this.eventBased = eventBased;
    }

    @Override
    public void run() {
        try {
            // Building the stream reads the serialization header, so this blocks until the client
            // starts writing. Each class named in the stream passes through isAcceptedClass before
            // it is loaded. A rejection raises InvalidClassException, which is an IOException, so
            // it ends up in the disconnection handler below.
            ObjectInputStream ois = new ObjectInputStream(socket.socket().getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAcceptedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in event stream");
                    }
                    return super.resolveClass(desc);
                }
            };
            Event event;

            while (true) {
                // The loop ends only through the limit check or an exception.
                event = (Event) ois.readObject();
                // The counter is a static shared by all clients, so the limit counts events from
                // every connection together, and each event is counted and checked under the
                // shared provider's lock. Once it is reached, a fixed S0 event is sent and
                // sending is marked finished.
                synchronized (queryProvider) {
                    queryProvider.sendEvent(event);
                    if (SimpleStockQuoteVWAPQueryProvider.EVENT_COUNTER == limit) {
                        queryProvider.sendEvent(new SimpleStockQuoteEventGenerator("CSEStream")
                                .generateDefinedEvent("S0", 4.0, 9999));
                        RunningTimeStats.FINISHED_SENDING = true;
                        break;
                    }
                }
            }

            // Busy-waits on a static flag that is set elsewhere, spinning this thread until the
            // flag turns true.
            while (!SimpleStockQuoteVWAPQueryProvider.finishedCallBack) {
                // wait for the completion of all the running queries and the call back to complete
            }

            if (eventBased) {
                viewEventBasedStats();
            } else {
                viewTimeBasedStats();
            }

        } catch (IOException e) {
            System.out.println("# One client connection disconnected...");
            try {
                socket.close();
            } catch (IOException closeFailure) {
                // the connection is gone either way
            }
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is not an IOException, so it escapes unchecked and ends this
            // thread without closing the socket.
            throw new RuntimeException(e);
        }
    }

    /**
     * Array names are unwrapped to their element type. Any primitive array such as "[[I" is
     * accepted, and object arrays "[Lname;" are judged by the element name. org.brinonor. classes
     * pass at any package depth. java.lang and java.util classes pass only as direct members, e.g.
     * java.util.HashMap passes but java.util.concurrent.ConcurrentHashMap does not.
     */
    private static boolean isAcceptedClass(String name) {
        String className = name;
        if (className.startsWith("[")) {
            while (className.startsWith("[")) {
                className = className.substring(1);
            }
            // A single remaining character is a primitive type code, e.g. "[[I" becomes "I" and is
            // accepted.
            if (className.length() == 1) {
                return true;
            }
            if (!className.startsWith("L") || !className.endsWith(";")) {
                return false;
            }
            // Strips the leading L and the trailing semicolon, e.g. "[Ljava.lang.String;" becomes
            // "java.lang.String", which is then judged like a plain name.
            className = className.substring(1, className.length() - 1);
        }
        if (className.startsWith("org.brinonor.")) {
            return true;
        }
        if (className.startsWith("java.lang.")) {
            // Accepts only when no further dot follows the prefix, so "java.lang.String" passes
            // and "java.lang.reflect.Method" does not.
            return className.indexOf('.', "java.lang.".length()) < 0;
        }
        if (className.startsWith("java.util.")) {
            return className.indexOf('.', "java.util.".length()) < 0;
        }
        return false;
    }

    private void viewEventBasedStats() {
        System.out.println("");
        System.out.println("");
        System.out.println("<< + + ...... Event Based Bench Mark Evaluation Results ...... + + >>");
        System.out.println("");

        int x = 0;
        // The row count comes from eventMap's size, not the slot count. Rows below
        // EVENT_BASED_SLOTS.length cover one slot range each, and a row at index length reports
        // events beyond the last slot, read from key 1000001.
        for (int i = 0; i < RunningTimeStats.eventMap.size(); i++) {
            if (i == RunningTimeStats.EVENT_BASED_SLOTS.length) {
                // This is the share of the limit above the last slot, e.g. limit 2000000 gives
                // (2000000 - 1000000) * 100.0 / 2000000 = 50.0%.
                double perc = (limit - RunningTimeStats.EVENT_BASED_SLOTS[RunningTimeStats.EVENT_BASED_SLOTS.length -
                        1]) * 100.0 / limit;
                System.out.println(RunningTimeStats.EVENT_BASED_SLOTS[RunningTimeStats.EVENT_BASED_SLOTS.length - 1] +
                        " <" + " #Events   Time(ms)  " + RunningTimeStats.eventMap.get(RunningTimeStats.EVENT_BASED_SLOTS[i - 1] + 1) + " " + perc + "%");
            } else if (x == 0) {
                x = 1;
                // The first row spans 1 up to the first slot; with limit 1000 it shows 100 * 100.0
                // / 1000 = 10.0%.
                System.out.println(x + " < " + RunningTimeStats.EVENT_BASED_SLOTS[i] + " #Events   Time(ms) " +
                        RunningTimeStats.eventMap.get(RunningTimeStats.EVENT_BASED_SLOTS[i]) + " " + (RunningTimeStats
                        .EVENT_BASED_SLOTS[i] * 100.0) / limit + "%");
            } else {
                // Later rows show the slot width as a share of the limit, e.g. slots 100 to 500
                // with limit 1000 give 40.0%.
                System.out.println(RunningTimeStats.EVENT_BASED_SLOTS[i - 1] + " < " + RunningTimeStats
                        .EVENT_BASED_SLOTS[i] + " #Events   Time(ms)  " + RunningTimeStats.eventMap.get
                        (RunningTimeStats.EVENT_BASED_SLOTS[i]) + " " + ((RunningTimeStats.EVENT_BASED_SLOTS[i] -
                        RunningTimeStats.EVENT_BASED_SLOTS[i - 1]) * 100.0) / limit + "%");
            }
        }

        System.out.println("# Overall Throughput to process " + limit + " events = " + RunningTimeStats
                .OVERALL_THROUGHPUT + " ms");
    }

    private void viewTimeBasedStats() {
        System.out.println("");
        System.out.println("");
        System.out.println("<< + + ...... Time Based Bench Mark Evaluation Results ....... + + >>");
        System.out.println("");

        int x = 0;
        long temp = 0;
        // timeMap holds a cumulative count per slot key, so each row subtracts the previous slot's
        // count. Every key read here must be present, since each Long is unboxed to long. E.g.
        // counts of 200 at 5 ms and 350 at 10 ms with limit 1000 print 150 events and 15.0%.
        for (int i = 0; i < RunningTimeStats.timeMap.size(); i++) {
            if (i == RunningTimeStats.DEFAULT_MS.length) {
                temp = RunningTimeStats.timeMap.get(RunningTimeStats.DEFAULT_MS[RunningTimeStats.DEFAULT_MS.length -
                        1]);
                // The row past the last slot reads key 1001 and shows the events counted after the
                // 1000 ms slot.
                long events = RunningTimeStats.timeMap.get(RunningTimeStats.DEFAULT_MS[i - 1] + 1);
                double perc = (events - temp) * 100.0 / limit;
                System.out.println(RunningTimeStats.DEFAULT_MS[RunningTimeStats.DEFAULT_MS.length - 1] + " <" +
                        " Time(ms)  #Processed Events " + (events - temp) + " " + perc + "%");
            } else {
                long events = RunningTimeStats.timeMap.get(RunningTimeStats.DEFAULT_MS[i]);
                if (x == 0) {
                    x = 1;
                    // The first row prints the count at the first slot unchanged, e.g. 200 events
                    // at 5 ms against a limit of 1000 is 20.0%.
                    System.out.println(x + " < " + RunningTimeStats.DEFAULT_MS[i] + " Time(ms)  #Processed Events " +
                            RunningTimeStats.timeMap.get(RunningTimeStats.DEFAULT_MS[i]) + " " + (events * 100.0) /
                            limit + "%");
                } else {
                    temp = RunningTimeStats.timeMap.get(RunningTimeStats.DEFAULT_MS[i - 1]);
                    System.out.println(RunningTimeStats.DEFAULT_MS[i - 1] + " < " + RunningTimeStats.DEFAULT_MS[i] +
                            " Time(ms)  #Processed Events " + (events - temp) + " " + ((events - temp) * 100.0) /
                            limit + "%");
                }

            }
        }
    }
}
