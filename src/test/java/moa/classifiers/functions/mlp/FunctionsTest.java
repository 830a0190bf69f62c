/*
 * Checks the three schedules over 5 rates from 1.5 to 0.5: shared endpoints, linear steps of 0.25,
 * and how speed bends the middle rate.
 */
package moa.classifiers.functions.mlp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FunctionsTest {

    @Test
    public void schedulesRunFromStartToEndShapedBySpeed() {
        Functions functions = new Functions();
        double[] slow = functions.slow(5, 1.5, 0.5, 4);
        double[] linear = functions.linear(5, 1.5, 0.5);
        double[] fast = functions.fast(5, 1.5, 0.5, 4);
        // In linear, t = i / 4, so each step moves the rate by -0.25.
        assertArrayEquals(new double[]{ 1.5, 1.25, 1, 0.75, 0.5 }, linear, 1e-12);
        for (double[] rates : new double[][]{ slow, fast }) {
            assertEquals(1.5, rates[0], 1e-12);
            assertEquals(0.5, rates[4], 1e-12);
        }
        // With speed 4, slow[2] = 1.5 - 0.5^4 = 1.4375 and fast[2] = 1.5 - (1 - 0.5^4) = 0.5625,
        // on either side of linear[2] = 1.
        assertTrue(slow[2] > linear[2] && linear[2] > fast[2]);
        // With speed 8, slow[2] = 1.5 - 0.5^8 ≈ 1.496, which stays even closer to the start value.
        assertTrue(functions.slow(5, 1.5, 0.5, 8)[2] > slow[2]);
        // A single rate is the end value
        assertArrayEquals(new double[]{ 0.5 }, functions.fast(1, 1.5, 0.5, 4), 0);
    }
}
