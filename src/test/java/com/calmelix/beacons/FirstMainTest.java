/*
 * Runs First.main with System.out captured and checks that it prints ten space-separated draws,
 * each 1, 2 or 3. The original stream is restored in finally even if main throws.
 */
package com.calmelix.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FirstMainTest {

	@Test
	public void mainPrintsTenWeightedDraws() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			First.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] draws = printed.toString().trim().split(" ");
		assertEquals(10, draws.length);
		for (String draw : draws)
			assertTrue(draw, draw.matches("[123]"));
	}
}
