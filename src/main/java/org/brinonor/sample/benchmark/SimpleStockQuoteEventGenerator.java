/*
 * Builds stock quote events for one named stream whose attributes are symbol, price and volume, in
 * that order. Each event is either randomised around given bounds or built from fixed values. Both
 * event methods pass an Object array to the one EventGenerator made in the constructor, so the
 * array order must match the declared names and types.
 */
package org.brinonor.sample.benchmark;

import java.util.Random;

import org.brinonor.core.event.Event;
import org.brinonor.core.event.generator.EventGenerator;

public class SimpleStockQuoteEventGenerator {
	
	private Random randomGenerator = new Random();
	private String[] quoteNames;
	private final EventGenerator stockQuoteEventGenerator;
	private String streamName;
	
	public SimpleStockQuoteEventGenerator(String streamName){
		
		this.streamName=streamName;
		//initializing the event generator		
		stockQuoteEventGenerator = EventGenerator.DefaultFactory.create(streamName, 
				new String[]{"symbol","price","volume"}, 
				new Class[]{String.class,Double.class,Integer.class});
	}	
	
	
	private static String getQuoteSymbol(int position){
		return Symbols.SYMBOLS[position];
	}
 /**
  * Returns 1 to max-1. The max must be at least 2, since Random.nextInt rejects a bound of zero or
  * less; with max 10 the volume is 1 to 9.
  */
 private int getQuoteVolume(int max) {
	  // Generate volume
	  return randomGenerator.nextInt(max-1) + 1;
	 }
 
 
 private double getQuotePrice(double initVal) {

	  //selecting any value between 1-9 for our purpose of stock price increase or decrease percentage
	  int percentVar = randomGenerator.nextInt(9) + 1;
	  //select a value between 0-2
	  int trend = randomGenerator.nextInt(3);
	  // Trend 0 lowers the price, 2 raises it and 1 keeps it; for example initVal 10.0 with
	  // percentVar 5 gives 9.5, 10.5 or 10.0.
	  double result=initVal;
	  //switch the value of trend
	  switch (trend) {
	   //If 0 - givenNumber - percentVar%
	  case 0:
		  result = result*(1 - percentVar*0.01);
	   break;
	   //If 2 - givenNumber + percentVar%
	  case 2:
		  result = result*(1 + percentVar*0.01);
	   break;
	   //If 1 - initialValue
	  default:
	   break;
	  }
	  return result;
	 }
 
 
 public Event generateEvent(int symbolPosition,double priceInitVal, int  volRandMax) {
  return stockQuoteEventGenerator
    .createEvent(new Object[] { getQuoteSymbol(symbolPosition), 
    							 getQuotePrice(priceInitVal),
    							 getQuoteVolume(volRandMax)});
 }
 
 public Event generateDefinedEvent(String symbol,double price,int volume){
   	return stockQuoteEventGenerator
	    .createEvent(new Object[] { symbol, 
	    							price,
	    							volume});
	    }
 
 
 public EventGenerator getEventStream() {
	
	return stockQuoteEventGenerator;
	}

}
