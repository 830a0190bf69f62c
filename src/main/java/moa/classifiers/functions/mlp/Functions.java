package moa.classifiers.functions.mlp;

import java.io.Serializable;

/**
 * Learning-rate schedules: each gives total rates, the first the start value and the last the end
 * value (a single rate is the end value).
 */
public class Functions implements Serializable {

    // Slow in the beginning: the rate leaves start slowly and moves fast near the end
    public double[] slow(int total, double start, double end, double speed) {
        // The positions t run from 0 to 1 and t^speed stays near 0 longer when speed > 1. For
        // example, total 5, speed 4 and t = 0.5 give 0.0625, so rates from 1.5 to 0.5 give 1.4375
        // there.
        double[] rates = this.linear(total, 0, 1);
        for (int i = 0;i < total;i++) {
            rates[i] = start + (end - start) * Math.pow(rates[i], speed);
        }
        return rates;
    }

    public double[] linear(int total, double start, double end) {
        double[] rates = new double[total];
        for (int i = 0;i < total;i++) {
            // With one rate t is 1, which makes that rate the end value and avoids dividing by
            // zero. A total of 0 gives an empty array.
            double t = total > 1 ? (double) i / (total - 1) : 1;
            rates[i] = start + (end - start) * t;
        }
        return rates;
    }

    // Fast in the beginning: the rate leaves start fast and settles slowly near the end
    public double[] fast(int total, double start, double end, double speed) {
        double[] rates = this.linear(total, 0, 1);
        for (int i = 0;i < total;i++) {
            // This mirrors slow: 1 - (1 - t)^speed rises quickly. At t = 0.5 with speed 4 it is
            // 0.9375.
            rates[i] = start + (end - start) * (1 - Math.pow(1 - rates[i], speed));
        }
        return rates;
    }
}
