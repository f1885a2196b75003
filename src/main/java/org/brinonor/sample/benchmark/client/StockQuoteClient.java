/*
 * Runs as a thread that connects to the client's host and port and streams Java-serialized events
 * without end, one random event per symbol in each batch, pausing for the batch wait between
 * batches. The loop ends only through an exception, after which the channel is closed and run
 * prints the stack trace.
 */
package org.brinonor.sample.benchmark.client;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import org.brinonor.core.event.Event;
import org.brinonor.sample.benchmark.SimpleStockQuoteEventGenerator;
import org.brinonor.sample.benchmark.Symbols;

public class StockQuoteClient extends Thread {

    private Client client;
    private SimpleStockQuoteEventGenerator simpleStockQuoteEventGenerator;
    public StockQuoteClient (Client client) {
        this.client = client;
        simpleStockQuoteEventGenerator= new SimpleStockQuoteEventGenerator("CSEStream");
    }

    public void run() {

        try {
            this.begin();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
			e.printStackTrace();
		}
    }


    public void begin() throws IOException, InterruptedException {
        SocketChannel socketChannel = null;

        try {
            socketChannel = SocketChannel.open(new InetSocketAddress(client.getHost(), client.getPort()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ObjectOutputStream oos = new ObjectOutputStream(socketChannel.socket().getOutputStream());
        int eventBatchSize=Symbols.SYMBOLS.length;
        try {
        do{
        	long initTime=System.currentTimeMillis();        	
        	//send a random event per symbol
		  	for(int i=0;i<eventBatchSize;i++){
		  		// Price starts from 10.0, so it lands between 9.1 and 10.9, and the volume bound
		  		// 10 gives 1 to 9.
		  		Event event = simpleStockQuoteEventGenerator.generateEvent(i,10.0,10);        
		  		System.out.println("Sending Event........."+event);
	        	// Resetting drops the stream's record of written objects, so each event is sent in
	        	// full rather than as a back-reference, and that record does not keep growing.
	        	oos.reset();
	            oos.writeObject(event);
		  	}
        	
		  	if(client.getBatchWait()!=0)
		  	Thread.sleep(client.getBatchWait());
        }while(true);
        } finally {
            // closing the channel also closes the object stream's socket
            socketChannel.close();
        }

    }


}
