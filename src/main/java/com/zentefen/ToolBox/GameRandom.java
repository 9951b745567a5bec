package com.zentefen.ToolBox;

import java.util.Random;

public class GameRandom {
	private static final Random sRandom = new Random();

	/**
	 * A random int from 0 up to and including n.
	 */
	public static int getIntRandomZeroTo(int n) {
		return (int) (sRandom.nextDouble() * ((long) n + 1));
	}
}
