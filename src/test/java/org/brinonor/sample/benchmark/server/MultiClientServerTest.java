/*
 * Starts the benchmark server and load clients in daemon threads of this JVM, sends events over a
 * local socket and judges the runs only from captured console text. Before each test, static
 * counters and slot settings are reset and stdout and stderr are redirected into one buffer. After
 * each test, clients are stopped, output is given time to settle and the console is restored.
 * Assertions therefore depend on the exact printed wording.
 */
package org.brinonor.sample.benchmark.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brinonor.sample.benchmark.SimpleStockQuoteEventGenerator;
import org.brinonor.sample.benchmark.client.Client;
import org.brinonor.sample.benchmark.client.StockQuoteClient;
import org.brinonor.sample.benchmark.query.types.SimpleStockQuoteVWAPQueryProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the server and the load client as their main methods join them, on a free port, and reads
 * what they print.
 */
public class MultiClientServerTest {

    /**
     * Captured at class load, before any test changes it, so the per-test reset can undo the {10,
     * 20} slots one test installs.
     */
    private static final int[] DEFAULT_SLOTS = RunningTimeStats.EVENT_BASED_SLOTS;
    /**
     * The real console streams, kept so stopClients can restore them.
     */
    private static final PrintStream STDOUT = System.out;
    private static final PrintStream STDERR = System.err;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final List<Thread> clients = new ArrayList<Thread>();
    /**
     * A free port, chosen anew before each test.
     */
    private int port;

    @Before
    public void resetStatsAndCaptureOutput() throws Exception {
        // Static benchmark state outlives a single test, so every counter, flag and map goes back
        // to its starting value here.
        SimpleStockQuoteVWAPQueryProvider.EVENT_COUNTER = 0;
        SimpleStockQuoteVWAPQueryProvider.finishedCallBack = false;
        RunningTimeStats.EVENT_BASED_SLOTS = DEFAULT_SLOTS;
        RunningTimeStats.EVENT_BASED_POINTER = 0;
        RunningTimeStats.EVENT_BASED_TEMPTIMEREF = 0;
        RunningTimeStats.POINTER = 0;
        RunningTimeStats.EVENT_BASED = true;
        RunningTimeStats.eventMap.clear();
        RunningTimeStats.timeMap.clear();
        // Autoflush pushes each println into the buffer at once, so waitFor sees it.
        System.setOut(new PrintStream(out, true));
        // System.out is already the capturing stream here, so error output lands in the same
        // buffer.
        System.setErr(System.out);
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the system pick a free port. The socket closes straight away so the
            // server can bind that same port.
            port = socket.getLocalPort();
        }
    }

    @After
    public void stopClients() throws Exception {
        for (Thread client : clients) {
            client.interrupt();
            // Waits at most five seconds per client. A client still running after that stays alive
            // as a daemon thread.
            client.join(5000);
        }
        // lets the server threads process what the stopped clients had sent before the next test
        for (int length = -1; length != output().length(); Thread.sleep(300)) {
            // The loop ends only once the length stays the same across a 300 ms pause. The first
            // pass always repeats, because -1 matches no length.
            length = output().length();
        }
        System.setOut(STDOUT);
        System.setErr(STDERR);
    }

    private void startServer(final String... args) throws Exception {
        Thread server = new Thread(new Runnable() {
            public void run() {
                MultiClientServer.main(args);
            }
        });
        // Daemon, so a server whose main never returns does not keep the JVM alive.
        server.setDaemon(true);
        server.start();
        // The ready message names this test's port, so an older server's message cannot satisfy
        // the wait.
        waitFor("Server accepting connections on port " + port + ".");
        Thread.sleep(200);
    }

    private void startClient(long batchWait) {
        Thread client = new StockQuoteClient(new Client("localhost", port, batchWait));
        client.setDaemon(true);
        client.start();
        clients.add(client);
    }

    private String output() {
        return out.toString();
    }

    private String waitFor(String text) throws InterruptedException {
        // Checks every 100 ms, up to 200 times (about 20 seconds). It returns the whole captured
        // text from the moment the text appears.
        for (int i = 0; i < 200; i++) {
            String output = output();
            if (output.contains(text)) {
                return output;
            }
            Thread.sleep(100);
        }
        // fail throws, so the null return is never reached.
        fail("never printed: " + text);
        return null;
    }

    /**
     * Runs 50 events and checks that the report row holds a time no larger than the overall time.
     */
    private void assertRowTimeWithinOverall(String rowPattern) throws Exception {
        startServer("-port", "" + port, "-limit", "50");
        startClient(0);
        String output = waitFor("# Overall Throughput to process 50 events = ");

        // The group takes the first number after the row label. For example, "1 < 100 #Events
        // Time(ms) 12 " gives 12, which the next assertion compares with 40 from "... = 40 ms".
        Matcher row = Pattern.compile(rowPattern + " (\\d+) ").matcher(output);
        Matcher overall = Pattern.compile("# Overall Throughput to process 50 events = (\\d+) ms").matcher(output);
        // Both matches must succeed before their groups can be read.
        assertTrue(row.find() && overall.find());
        assertTrue(Long.parseLong(row.group(1)) <= Long.parseLong(overall.group(1)));
    }

    @Test
    public void eventBasedRunPrintsReportAtTheLimit() throws Exception {
        startServer("-port", "" + port, "-limit", "300");
        startClient(0);
        String output = waitFor("# Overall Throughput to process 300 events = ");

        // These samples show events were sent on CSEStream, captured on StockQuoteVWAP, and that
        // the event-based report with its first row was printed.
        assertTrue(output.contains("Sending Event.........CSEStream[S4, "));
        assertTrue(output.contains("+ +.........Event captured  StockQuoteVWAP[S4, "));
        assertTrue(output.contains("<< + + ...... Event Based Bench Mark Evaluation Results ...... + + >>"));
        assertTrue(output.contains("1 < 100 #Events   Time(ms) "));
    }

    @Test
    public void timeBasedRunPrintsTimeReport() throws Exception {
        // With -eventbs false the time-based report is expected, and this client is built with a
        // batch wait of 5 instead of 0.
        startServer("-port", "" + port, "-limit", "400", "-eventbs", "false");
        startClient(5);
        waitFor("<< + + ...... Time Based Bench Mark Evaluation Results ....... + + >>");
        waitFor("1 < 5 Time(ms)  #Processed Events ");
    }

    @Test
    public void secondClientIsServedByTheSameQueryProvider() throws Exception {
        startServer("-port", "" + port, "-limit", "300");
        startClient(0);
        // Later checks look only past this offset, so captures from the first client's run cannot
        // satisfy them.
        int reportEnd = waitFor("# Overall Throughput to process 300 events = ").length();
        startClient(0);
        // Polls up to about 20 seconds for the second client's first capture.
        for (int i = 0; i < 200 && !output().substring(reportEnd).contains("Event captured"); i++) {
            Thread.sleep(100);
        }

        String output = output();
        assertTrue(output.substring(reportEnd).contains("+ +.........Event captured  StockQuoteVWAP[S0, "));
        // Splitting on the message and subtracting one counts its occurrences, so the provider was
        // initialized once for both clients.
        assertEquals(1, output.split("Initializing SimpleStockQuoteVWAPQueryProvider").length - 1);
    }

    @Test
    public void clientsSendingTogetherEndTheRunAtTheLimit() throws Exception {
        startServer("-port", "" + port, "-limit", "1");
        // Raw sockets let the test decide exactly when each event is written.
        try (Socket first = new Socket("localhost", port); Socket second = new Socket("localhost", port)) {
            ObjectOutputStream firstOut = new ObjectOutputStream(first.getOutputStream());
            ObjectOutputStream secondOut = new ObjectOutputStream(second.getOutputStream());
            waitFor("Initializing SimpleStockQuoteVWAPQueryProvider");
            Thread.sleep(500);
            // holding the captured output stops each server thread in its callback, after it has
            // counted its event
            synchronized (out) {
                firstOut.writeObject(new SimpleStockQuoteEventGenerator("CSEStream").generateEvent(0, 10.0, 10));
                firstOut.flush();
                // Two events, indexes 0 and 1, are both sent while printing is blocked.
                secondOut.writeObject(new SimpleStockQuoteEventGenerator("CSEStream").generateEvent(1, 10.0, 10));
                secondOut.flush();
                Thread.sleep(1000);
            }
            // Once the lock is released, two events have been counted against a limit of 1, and
            // the run must still print the report for 1 event.
            waitFor("# Overall Throughput to process 1 events = ");
        }
    }

    @Test
    public void objectOfAnotherClassDisconnectsOnlyThatClient() throws Exception {
        startServer("-port", "" + port, "-limit", "300");
        try (Socket socket = new Socket("localhost", port)) {
            ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
            // A java.io.File can be serialized but is not an event, so the server must drop this
            // connection alone.
            oos.writeObject(new File("event"));
            oos.flush();
            waitFor("# One client connection disconnected...");
        }
        // A client connecting afterwards must still get captured events, which shows the server
        // kept serving.
        startClient(0);
        waitFor("+ +.........Event captured  StockQuoteVWAP[S0, ");
    }

    @Test
    public void argumentsOutsideTheReadmeAreRefused() throws Exception {
        try {
            // Passing -host alone must fail with a RuntimeException carrying exactly this message.
            Client.main(new String[]{"-host", "localhost"});
            fail("client started with -host alone");
        } catch (RuntimeException e) {
            assertEquals("Invalid Client initiation..!!! Please refer the README.txt", e.getMessage());
        }
        // Runs in the test thread: a non-numeric port must make main print the syntax error and
        // return.
        MultiClientServer.main(new String[]{"-port", "abc"});
        assertTrue(output().contains("Syntax Error of input format...."));
    }

    @Test
    public void runEndingBeforeTheFirstSlotTimesItFromTheFirstEvent() throws Exception {
        // With the default slots, the 50-event run ends inside the first row, 1 < 100.
        assertRowTimeWithinOverall("1 < 100 #Events   Time\\(ms\\)");
    }

    @Test
    public void runPastEverySlotReportsTheTimeAfterTheLastSlot() throws Exception {
        // With slots of 10 and 20, the 50 events pass both, so the row after the last slot, "20
        // <", is checked.
        RunningTimeStats.EVENT_BASED_SLOTS = new int[]{10, 20};
        assertRowTimeWithinOverall("20 < #Events   Time\\(ms\\) ");
    }
}
