/*
 * Runs a benchmark server that takes its port, event limit and mode from the command line. It then
 * accepts client connections without end and hands each one to its own ServerThread. All those
 * threads share one QueryProvider, built lazily on this instance's SiddhiManager, so events from
 * every client feed the same queries and count toward the same limit.
 */
package org.brinonor.sample.benchmark.server;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.brinonor.core.SiddhiManager;
import org.brinonor.core.exception.InvalidQueryException;
import org.brinonor.core.exception.ProcessorInitializationException;
import org.brinonor.core.exception.SiddhiException;
import org.brinonor.sample.benchmark.Symbols;
import org.brinonor.sample.benchmark.query.types.QueryProvider;
import org.brinonor.sample.benchmark.query.types.SimpleStockQuoteVWAPQueryProvider;

public class MultiClientServer {
    private int port;
    private int limit;
    private boolean eventBased = true;
    private static final int DEFAULT_PORT = 4444;
    private static final int DEFAULT_LIMIT = 300;
    /**
     * These flags are static so that main can record whether -port and -limit were given; main
     * builds a server only when both were given or neither was.
     */
    private static boolean hasDefaultPort = true;
    private static boolean hasDefaultLimit = true;


    private SiddhiManager siddhiManager;
    private QueryProvider currentQueryProvider = null;

    public MultiClientServer() {
        this.port = DEFAULT_PORT;
        this.limit = DEFAULT_LIMIT;
        this.eventBased = true;
        siddhiManager = new SiddhiManager();
    }

    public MultiClientServer(int port, int limit, boolean eventBased) {
        this.port = port;
        this.limit = limit;
        this.eventBased = eventBased;
        siddhiManager = new SiddhiManager();
    }

    public static void main(String[] args) {
        int port = 0;
        int limit = 0;
        boolean eventBased = true;

        try {
            // Each flag takes the next argument as its value. A flag given last, or a non-numeric
            // port or limit, throws and lands in the catch below. Boolean.valueOf gives false for
            // anything but "true" in any letter case.
            for (int i = 0; i < args.length; i++) {
                if ("-port".equals(args[i])) {
                    i++;
                    port = Integer.valueOf(args[i]);
                    hasDefaultPort = false;
                } else if ("-limit".equals(args[i])) {
                    i++;
                    limit = Integer.valueOf(args[i]);
                    hasDefaultLimit = false;
                } else if ("-eventbs".equals(args[i])) {
                    i++;
                    eventBased = Boolean.valueOf(args[i]);
                    // The stats flag is set here even on the defaults path, where the no-argument
                    // constructor always uses true.
                    RunningTimeStats.EVENT_BASED = eventBased;
                }
            }
            // With only one of -port or -limit given, neither branch matches and main returns
            // without starting a server.
            if (hasDefaultPort && hasDefaultLimit) {
                new MultiClientServer().startServer();
            } else if (!hasDefaultPort && !hasDefaultLimit) {
                new MultiClientServer(port, limit, eventBased).startServer();
            }
        } catch (Exception e) {
            System.out.println("Syntax Error of input format....");
        }
    }

    private void startServer() {
        System.out.println("Server accepting connections on port " + port + ".");
        ServerSocketChannel serverSocketChannel = null;
        try {
            serverSocketChannel = ServerSocketChannel.open();
            serverSocketChannel.socket().bind(new InetSocketAddress(port));
            while (true) {
                // accept blocks until a client connects. The provider is fetched only on this
                // accepting thread, so its lazy creation takes no lock. A failure to bind, to
                // accept or to build the provider leaves the loop through the catch.
                new ServerThread(serverSocketChannel.accept(), getCurrentQueryProvider(), limit, eventBased).start();
            }
        } catch (Exception e) {
            System.out.println("Error receiving data from client");
            return;
        }
    }

    /**
     * Lazily creates the query provider shared by all client threads.
     */
    private QueryProvider getCurrentQueryProvider() throws InvalidQueryException, ProcessorInitializationException,
            SiddhiException {
        if (currentQueryProvider == null) {
            currentQueryProvider = new SimpleStockQuoteVWAPQueryProvider(siddhiManager, "CSEStream",
                    Symbols.SYMBOLS.length);
            return currentQueryProvider;
        }
        return currentQueryProvider;
    }
}
