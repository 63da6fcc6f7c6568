/*
 * Multiply-with-carry generator: each nextInt multiplies the state's low 32 bits by a fixed
 * multiplier, adds the high 32 bits as carry, and returns the low 32 bits.
 */
package com.elvora.util.random;

public class MultiplyWithCarryRandom {

  private final long multiplier;

	private long state;

	public MultiplyWithCarryRandom(long seed) {

	    multiplier = 0xFFFFDA61L;

	    state = System.nanoTime() & 0xFFFFFFFFL;
	    state = seed;
	}

	public int nextInt()
	{
		state = ((((state << 32) >>> 32) * multiplier) & 0xFFFFFFFF) + (state >>> 32);
		return (int) state;
	}
}
