/*
 * Registers a stream of symbol, price and volume with the manager, adds one filter query per
 * symbol S0 up to S(queryCount-1), and attaches one callback to their shared output name.
 * sendEvent feeds events in and counts them, and the callback uses that count and the first-event
 * time to fill RunningTimeStats. It records either elapsed time per event-count slot or event
 * count per time slot. An event whose third attribute is 9999 closes the run by writing a final
 * slot and setting finishedCallBack. The counters and times are static, so every instance shares
 * them.
 */
package org.brinonor.sample.benchmark.query.types;

import org.apache.log4j.Logger;
import org.brinonor.api.QueryFactory;
import org.brinonor.api.condition.where.ConditionOperator;
import org.brinonor.api.eventstream.InputAbstractEventStream;
import org.brinonor.api.eventstream.query.Query;
import org.brinonor.core.SiddhiManager;
import org.brinonor.core.event.Event;
import org.brinonor.core.exception.InvalidQueryException;
import org.brinonor.core.exception.ProcessorInitializationException;
import org.brinonor.core.exception.SiddhiException;
import org.brinonor.core.node.CallbackHandler;
import org.brinonor.core.node.InputHandler;
import org.brinonor.sample.benchmark.server.RunningTimeStats;

public class SimpleStockQuoteVWAPQueryProvider implements QueryProvider{

	private SiddhiManager siddhiManager;
    private String streamName;
    private InputHandler inputHandler;
    private int queryCount=0;
    private static final Logger log = Logger.getLogger(SimpleStockQuoteVWAPQueryProvider.class);
    private static long INIT_TIME;// init time is set on the first event received by stream
    private boolean isInitialized=false; //flag to determine the once event received
    /**
     * Counts events passed to sendEvent, not events captured by the callback; the callback
     * compares it with slot thresholds.
     */
    public static long EVENT_COUNTER=0;
    public static boolean END_RUN = false;
    /**
     * Set by the callback once the closing event with volume 9999 is captured.
     */
    public static boolean finishedCallBack=false;
    
    public SimpleStockQuoteVWAPQueryProvider(SiddhiManager siddhiManager,String streamName,int queryCount)
    throws InvalidQueryException, ProcessorInitializationException, SiddhiException{
    	
    	this.siddhiManager=siddhiManager;
    	this.streamName=streamName;
    	this.queryCount=queryCount;
    	init();
    }
    
	private void init() throws SiddhiException,
			ProcessorInitializationException, InvalidQueryException {

		System.out.println("... << Initializing SimpleStockQuoteVWAPQueryProvider >> ....");
		//defining stream
		InputAbstractEventStream cseEventStream = new InputAbstractEventStream(streamName,
				new String[]{"symbol","price","volume"}, new Class[]{String.class,Double.class,Integer.class});
		
		
		inputHandler = siddhiManager.addInputEventStream(cseEventStream);
		

		QueryFactory qf = SiddhiManager.getQueryFactory();
		
		// Each query keeps only events whose symbol is S followed by i, so only symbols below
		// queryCount reach the callback.
		for(int i=0;i<queryCount;i++){
			
	        String symbol="S"+i;
	        
	        Query query = qf.createQuery(
	        			"StockQuoteVWAP",
	        		    qf.output("symbol=CSEStream.symbol",new String[]{"price=CSEStream.price","volume=CSEStream.volume"}),
						qf.from(cseEventStream),
		                qf.condition("CSEStream.symbol", ConditionOperator.EQUAL,symbol));
	        
	        siddhiManager.addQuery(query);
		}
		
		// Registered under the same name as every query, so it receives each event that any of
		// them outputs.
		siddhiManager.addCallback(new CallbackHandler("StockQuoteVWAP") {

            @Override
            public void callBack(Event event) {

                System.out.println("+ +.........Event captured  " + event+" ++");
                
                if(RunningTimeStats.EVENT_BASED){
                	
                	// In event-based mode the closing event records the time since the previous
                	// slot, or since the first event if no slot was reached; when every slot is
                	// used, it records against one past the last slot size.
                	if((Integer)event.getNthAttribute(2)==9999){
                		if(RunningTimeStats.EVENT_BASED_POINTER==RunningTimeStats.EVENT_BASED_SLOTS.length)
                			RunningTimeStats.addEventSlot(RunningTimeStats.EVENT_BASED_SLOTS[RunningTimeStats.EVENT_BASED_SLOTS.length-1]+1,
                    				System.currentTimeMillis()-RunningTimeStats.EVENT_BASED_TEMPTIMEREF);
                		else
                			RunningTimeStats.addEventSlot(RunningTimeStats.EVENT_BASED_SLOTS[RunningTimeStats.EVENT_BASED_POINTER],
                				System.currentTimeMillis()-(RunningTimeStats.EVENT_BASED_POINTER==0 ? INIT_TIME : RunningTimeStats.EVENT_BASED_TEMPTIMEREF));
                		//signal that the last event was captured
                		finishedCallBack=true;
                		RunningTimeStats.OVERALL_THROUGHPUT=System.currentTimeMillis()-INIT_TIME;
                	}else{
                		
                		// When the sent count reaches the next threshold, the time since the
                		// previous slot, or since the first event for slot zero, is recorded
                		// against it and the reference moves to now. For thresholds 1000 and 2000,
                		// reaching 1000 at 40 ms records 40, and reaching 2000 at 90 ms records
                		// 50.
                		if(RunningTimeStats.EVENT_BASED_POINTER< RunningTimeStats.EVENT_BASED_SLOTS.length &&
	            				  EVENT_COUNTER>=RunningTimeStats.EVENT_BASED_SLOTS[RunningTimeStats.EVENT_BASED_POINTER]){
	                				long ms = System.currentTimeMillis();
	                				long runtime = ms - RunningTimeStats.EVENT_BASED_TEMPTIMEREF;

	                				//if no slot value previously then current running time has to calculate from the init time
	                				if(RunningTimeStats.EVENT_BASED_POINTER==0)
	                					runtime=ms-INIT_TIME;
	                				RunningTimeStats.addEventSlot(RunningTimeStats.EVENT_BASED_SLOTS[RunningTimeStats.EVENT_BASED_POINTER],runtime);
	                				RunningTimeStats.EVENT_BASED_POINTER++;
	                				
	                			//update temp ref
                				RunningTimeStats.EVENT_BASED_TEMPTIMEREF=ms;
	                }
                		
                	}
                }else{                
                //elapsed milliseconds since the first event
                long ms = System.currentTimeMillis()-INIT_TIME;
                //end run count flag to determine the last event count
                if((Integer)event.getNthAttribute(2)==9999){                	
                	// In time-based mode the closing event records the sent count against the
                	// current slot, or against one past the last slot when every slot is used.
                	if(RunningTimeStats.POINTER==RunningTimeStats.DEFAULT_MS.length)
            			RunningTimeStats.addTimeSlot(RunningTimeStats.DEFAULT_MS[RunningTimeStats.DEFAULT_MS.length-1]+1,EVENT_COUNTER);
            		else
            			RunningTimeStats.addTimeSlot(RunningTimeStats.DEFAULT_MS[RunningTimeStats.POINTER],EVENT_COUNTER);
                	//signal that the last event was captured
            		finishedCallBack=true;

                }else{	                                 
                		  // refreshed time slot
	            		  if(RunningTimeStats.POINTER<RunningTimeStats.DEFAULT_MS.length &&
	            				  ms>=RunningTimeStats.DEFAULT_MS[RunningTimeStats.POINTER] && 
	            				  !RunningTimeStats.timeMap.containsValue(EVENT_COUNTER)){
			            				  // Reached once elapsed time passes the next slot and
			            				  // this count is not already recorded; otherwise the slot
			            				  // stays pending until the count changes. For example,
			            				  // slot 1000 ms passed at 1003 ms with 5000 events sent
			            				  // records 5000.
			            				  RunningTimeStats.addTimeSlot(RunningTimeStats.DEFAULT_MS[RunningTimeStats.POINTER],EVENT_COUNTER);
			            				  RunningTimeStats.POINTER++;	            						  
	            		  }         		 
	            		  
	            	  }
            	}
                
            }
        });
		
		siddhiManager.update();

}
	
	public void sendEvent(Event event) {
		// The first call fixes the start time that slot measurements are taken from; the flag
		// belongs to the instance while the time is static.
		if(!isInitialized){
			INIT_TIME=System.currentTimeMillis();
			isInitialized=true;
		}
		// The count goes up before the event is handed on, so it includes that event.
		EVENT_COUNTER++;
        inputHandler.sendEvent(event);
    }
	
}
