package moa.utils;

import com.yahoo.labs.samoa.instances.Instance;

import java.io.Serializable;
import java.util.Arrays;

import moa.core.Utils;

/**
 * Running statistics of the training stream, and the vector the network sees.
 */
public class Statistics implements Serializable {

    private double[] min;

    private double[] max;

    private double[] sum;

    // How many values of each attribute were seen, missing ones left out
    private double[] count;

    // For each nominal attribute how often each value was seen; null for numeric ones
    private double[][] frequencies;

    public void computeStatistics(Instance inst) {
        int n = inst.numAttributes();
        // The arrays are sized from the first instance, so every later instance must have the same
        // attributes.
        if (this.count == null) {
            this.min = new double[n];
            this.max = new double[n];
            // With these infinities the first value seen sets both min and max.
            Arrays.fill(this.min, Double.POSITIVE_INFINITY);
            Arrays.fill(this.max, Double.NEGATIVE_INFINITY);
            this.sum = new double[n];
            this.count = new double[n];
            this.frequencies = new double[n][];
            for (int i = 0;i < n;i++) {
                if (inst.attribute(i).isNominal()) {
                    // A non-null entry is what marks an attribute as nominal everywhere below.
                    this.frequencies[i] = new double[inst.attribute(i).numValues()];
                }
            }
        }
        for (int i = 0;i < n;i++) {
            // Neither the class nor a missing value counts, so count can stay 0.
            if (i == inst.classIndex() || inst.isMissing(i)) {
                continue;
            }
            double v = inst.value(i);
            this.count[i]++;
            if (this.frequencies[i] != null) {
                // A nominal value is its index into the attribute's values.
                this.frequencies[i][(int) v]++;
            } else {
                this.min[i] = Math.min(this.min[i], v);
                this.max[i] = Math.max(this.max[i], v);
                this.sum[i] += v;
            }
        }
    }

    // Sets each missing input value to the mean, or the most frequent value, seen so far
    public void replaceMissingValues(Instance inst) {
        for (int i = 0;i < inst.numAttributes();i++) {
            // Needs computeStatistics to have run at least once. With count 0 the value stays
            // missing and there is no division by zero.
            if (i != inst.classIndex() && inst.isMissing(i) && this.count[i] > 0) {
                inst.setValue(i, this.frequencies[i] != null ? Utils.maxIndex(this.frequencies[i]) : this.sum[i] / this.count[i]);
            }
        }
    }

    // The input attributes in order, then one column per class; a missing value gives 0
    public double[] preProcess(Instance inst, boolean normalize, boolean nominalToBinary) {
        // One column per input, or one per value of a nominal input, plus the class columns. For
        // example, numeric, {r,g,b} and numeric inputs with two classes give 1 + 3 + 1 + 2 = 7.
        int width = inst.numClasses();
        for (int i = 0;i < inst.numAttributes();i++) {
            if (i != inst.classIndex()) {
                width += nominalToBinary && inst.attribute(i).isNominal() ? inst.attribute(i).numValues() : 1;
            }
        }
        double[] vector = new double[width];
        int k = 0;
        for (int i = 0;i < inst.numAttributes();i++) {
            if (i == inst.classIndex()) {
                continue;
            }
            boolean missing = inst.isMissing(i);
            // This is read even when missing, but used only when it is not.
            double v = inst.value(i);
            if (nominalToBinary && inst.attribute(i).isNominal()) {
                if (!missing) {
                    vector[k + (int) v] = 1;
                }
                k += inst.attribute(i).numValues();
            } else {
                if (!missing) {
                    boolean scale = normalize && inst.attribute(i).isNumeric();
                    // Min-max scaling: with min 2 and max 6, a value of 3 gives 0.25. A constant
                    // attribute, or one never seen, gives 0. Values outside the seen range fall
                    // outside [0, 1].
                    vector[k] = !scale ? v : this.max[i] > this.min[i] ? (v - this.min[i]) / (this.max[i] - this.min[i]) : 0;
                }
                k++;
            }
        }
        if (!inst.classIsMissing()) {
            // The class is one-hot after all input columns.
            vector[k + (int) inst.classValue()] = 1;
        }
        return vector;
    }
}
