/*
 * Checks Statistics against a small header with a nominal class first, a numeric x, a nominal
 * color and a constant numeric attribute. Each test feeds a few rows through computeStatistics. It
 * then checks the column layout, the min–max scaling and one-hot coding of preProcess, or the mean
 * and most-frequent choices of replaceMissingValues.
 */
package moa.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.labs.samoa.instances.Attribute;
import com.yahoo.labs.samoa.instances.DenseInstance;
import com.yahoo.labs.samoa.instances.Instance;
import com.yahoo.labs.samoa.instances.Instances;
import com.yahoo.labs.samoa.instances.InstancesHeader;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class StatisticsTest {

    /**
     * NaN values passed to DenseInstance count as missing.
     */
    private static final double MISSING = Double.NaN;

    // The class first, then a numeric, a nominal {r,g,b} and a constant numeric attribute
    private final InstancesHeader header;

    public StatisticsTest() {
        ArrayList<Attribute> attributes = new ArrayList<>();
        attributes.add(new Attribute("class", Arrays.asList("yes", "no")));
        attributes.add(new Attribute("x"));
        attributes.add(new Attribute("color", Arrays.asList("r", "g", "b")));
        attributes.add(new Attribute("constant"));
        Instances data = new Instances("data", attributes, 0);
        data.setClassIndex(0);
        this.header = new InstancesHeader(data);
    }

    private Instance row(double... values) {
        Instance inst = new DenseInstance(1.0, values);
        inst.setDataset(this.header);
        return inst;
    }

    private Statistics seen(Instance... rows) {
        Statistics stats = new Statistics();
        for (Instance inst : rows) {
            stats.computeStatistics(inst);
        }
        return stats;
    }

    @Test
    public void preProcessLaysOutInputsThenClassColumns() {
        // After these rows x has min 2 and max 6, since the third x is missing. Color b is seen
        // twice, and the constant has min = max = 5.
        Statistics stats = seen(row(0, 2, 1, 5), row(1, 6, 2, 5), row(MISSING, MISSING, 2, 5));
        Instance inst = row(1, 3, 2, 5);
        // x = 3 scales to (3 - 2) / (6 - 2) = 0.25. Color b is one-hot as 0, 0, 1. The constant
        // gives 0 because max equals min. Class "no" sets the second of two class columns.
        assertArrayEquals(new double[]{ 0.25, 0, 0, 1, 0, 0, 1 }, stats.preProcess(inst, true, true), 1e-12);
        // Without the options, values are copied as they are, 3, 2 and 5, followed by the two
        // class columns.
        assertArrayEquals(new double[]{ 3, 2, 5, 0, 1 }, stats.preProcess(inst, false, false), 0);
        // A missing value gives 0 in its columns, a missing class none
        assertArrayEquals(new double[]{ 0, 0, 0, 0, 0, 0, 0 }, stats.preProcess(row(MISSING, MISSING, MISSING, 5), true, true), 0);
    }

    @Test
    public void replaceMissingValuesUsesMeanAndMostFrequentValueButNeverTheClass() {
        // The stored means are x = (2 + 6) / 2 = 4 and constant = 5, since the missing constant is
        // not counted. Color index 2 is seen twice against once for index 1.
        Statistics stats = seen(row(0, 2, 1, 5), row(1, 6, 2, 5), row(1, MISSING, 2, MISSING));
        Instance inst = row(MISSING, MISSING, MISSING, MISSING);
        stats.replaceMissingValues(inst);
        // The class is skipped, so it stays missing.
        assertTrue(inst.classIsMissing());
        assertEquals(4, inst.value(1), 0);
        assertEquals(2, inst.value(2), 0);
        assertEquals(5, inst.value(3), 0);
        // Nothing seen yet: the value stays missing
        Statistics fresh = seen(row(0, 1, MISSING, 5));
        inst = row(0, 1, MISSING, 5);
        fresh.replaceMissingValues(inst);
        assertTrue(inst.isMissing(2));
    }
}
