/*
 * Builds the symbol names S0, S1 and so on up to the count read from a system property at class
 * load; a missing or non-numeric property makes class initialization fail.
 */
package org.brinonor.sample.benchmark;

import java.util.Random;

public class Symbols {
	@SuppressWarnings("unused")
	private static final Random RANDOM = new Random();
	public static final String[] SYMBOLS;
	static{
	
		final int symbolCount = Integer.parseInt(System.getProperty("siddhi.benchmark.symbol"));
		String[] symbols = new String[symbolCount];
		for(int i=0; i<symbols.length; i++){
			symbols[i] = "S"+i;
		}
		SYMBOLS = symbols;
	}
}
