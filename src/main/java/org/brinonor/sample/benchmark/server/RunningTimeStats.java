package org.brinonor.sample.benchmark.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide static statistics shared by all client threads. Nothing here resets them between
 * runs.
 */
public class RunningTimeStats {

    public static int[] DEFAULT_MS = {5, 10, 50, 100, 250, 500, 1000};

    public static int[] DEFAULT_NS = {5, 10, 15, 20, 25, 50, 100, 500, 1000, 2500, 5000};

    public static int[] EVENT_BASED_SLOTS = {100, 500, 1000, 2000, 3000, 5000, 10000, 50000, 100000, 1000000};
    public static int EVENT_BASED_POINTER = 0;
    public static long EVENT_BASED_TEMPTIMEREF = 0;
    public static long OVERALL_THROUGHPUT = 0;
    public static int POINTER = 0;
    public static boolean EVENT_BASED = true; // Time Based is false
    public static boolean FINISHED_SENDING = false;// set true when the server finished sending events

    /**
     * Time Based Map which maps time to the
     * sequence number of event limit according to the slots
     * <p/>
     * This does mean that N number of events has produced within T unit of time
     *
     * contains the time slots as keys and event counters as values
     */
    public static Map<Integer, Long> timeMap = new HashMap<Integer, Long>();

    /**
     * Event Based Map which maps event limit to total time take
     * to process that number of events
     *
     * contains the event limits as keys and time expired as values
     */
    public static Map<Integer, Long> eventMap = new HashMap<Integer, Long>();

    static {
        // Runs once at class load and turns microsecond values into nanoseconds, e.g. 5 becomes
        // 5000 and 5000 becomes 5,000,000.
        for (int i = 0; i < DEFAULT_NS.length; i++) {
            DEFAULT_NS[i] = DEFAULT_NS[i] * 1000;
        }
    }

    /**
     * Storing the same slot again replaces the earlier count.
     */
    public static void addTimeSlot(int timeUpperLimit, long currentEventCounter) {
        timeMap.put(timeUpperLimit, currentEventCounter);
    }

    public static void addEventSlot(int eventUpperLimit, long timeExpired) {
        eventMap.put(eventUpperLimit, timeExpired);
    }
}
