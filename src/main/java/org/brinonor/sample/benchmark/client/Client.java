/*
 * Holds the host, port and batch wait for the benchmark client, and main parses these from the
 * command line before starting a StockQuoteClient thread. Host and port must be given together or
 * not at all. With neither, the defaults are used and the batch wait stays zero.
 */
package org.brinonor.sample.benchmark.client;

public class Client {

    

    /** The default port */
    public final static int DEFAULT_PORT = 4444;
    public final static String DEFAULT_HOST = "localhost";
    
    private String host;
    private int port;
    private long batchWait;

    private static boolean hasDefaultPort = true;
    private static boolean hasDefaultHost = true;

    public Client(String host, int port,long batchWait) {

        this.host = host;
        this.port = port;
        this.batchWait = batchWait;
    }

    public Client() {

        this.port = DEFAULT_PORT;
        this.host = DEFAULT_HOST;
        this.batchWait=0;

    }

    public long getBatchWait(){
    	return batchWait;
    }
    public int getPort() {

        return port;
    }

    public String getHost() {

        return host;
    }

    public static void main(String[] args) {

        int port = 0;
        long batchWait=0;
        String host = "";
        Client client = null;
        // Each flag consumes the argument after it, so a flag given last throws
        // ArrayIndexOutOfBoundsException; unrecognised arguments are skipped.
        for (int i = 0; i < args.length; i++) {

            if ("-host".equals(args[i])) {
                host = args[++i];
                hasDefaultHost = false;
            }  
            else if ("-port".equals(args[i])) {
                port = Integer.valueOf(args[++i]);
                hasDefaultPort = false;
            }
            else if ("-batch_wait".equals(args[i])) {
            	batchWait =Long.valueOf(args[++i]);
            }
        }

        // For example, -host h -port 5000 builds a client for h:5000, while -host h alone reaches
        // the exception below.
        if (hasDefaultHost && hasDefaultPort) {
            client = new Client();
        } else if (!(hasDefaultHost || hasDefaultPort)) {
            client = new Client(host,port,batchWait);
        } else {
            throw new RuntimeException("Invalid Client initiation..!!! Please refer the README.txt");
        }

        new StockQuoteClient(client).start();

    }

}
