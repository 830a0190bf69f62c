/*
 * Tests MultilayerPerceptron3 with the helpers of MultilayerPerceptronTest. One test trains a
 * single XOR row repeatedly and compares votes between steps to see which steps changed the
 * weights. One test checks the vote when every output saturates. One test runs a prequential
 * evaluation over an abrupt sine drift and reads the drift, warning, error, training-count and
 * accuracy columns from the learning curve.
 */
package moa.classifiers.functions;

import static moa.classifiers.functions.MultilayerPerceptronTest.evaluate;
import static moa.classifiers.functions.MultilayerPerceptronTest.learner;
import static moa.classifiers.functions.MultilayerPerceptronTest.measurement;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yahoo.labs.samoa.instances.DenseInstance;
import com.yahoo.labs.samoa.instances.Instance;
import com.yahoo.labs.samoa.instances.InstancesHeader;

import java.util.Arrays;

import moa.classifiers.Classifier;
import moa.evaluation.preview.LearningCurve;

import org.junit.Test;

public class MultilayerPerceptron3Test {

    // The votes on one row after training on it 1, 2, ... times
    private static double[][] votesWhileTraining(String options, int times) throws Exception {
        // Row 1 of xor() is {0, 1, 1}: a = 0, b = 1, class 1.
        Instance row = MultilayerPerceptronTest.xor()[1];
        // Every call builds a new learner from the same option prefix, so two runs differ only in
        // the options that are appended.
        Classifier learner = learner("functions.MultilayerPerceptron3 -m 0 -r Linear -a 3 " + options, (InstancesHeader) row.dataset());
        double[][] votes = new double[times][];
        for (int i = 0;i < times;i++) {
            learner.trainOnInstance(row);
            // Votes are read after each update, so votes[i] shows the weights after i + 1 training
            // steps.
            votes[i] = learner.getVotesForInstance(row);
        }
        return votes;
    }

    @Test
    public void learningRateMovesFromInitialValueToLearningRateThenStays() throws Exception {
        // The network starts from the same weights each time, and a rate of 0 leaves them there
        double[] untrained = votesWhileTraining("-s 0 -l 0", 1)[0];
        double[][] rising = votesWhileTraining("-s 0 -l 0.7", 2);
        // Equal with delta 0 only if the first update used a rate of 0, which is the initial value
        // given by -s.
        assertArrayEquals(untrained, rising[0], 0);
        // The second update changes the votes, so by then the rate has moved toward the -l value.
        assertFalse(Arrays.equals(rising[0], rising[1]));
        // Rates 0.7, 0.35, then 0 from the third instance on
        double[][] falling = votesWhileTraining("-s 0.7 -l 0", 6);
        // Here the first update already moves the weights, because it runs at the initial value
        // 0.7.
        assertFalse(Arrays.equals(untrained, falling[0]));
        assertFalse(Arrays.equals(falling[0], falling[1]));
        // falling[1] is taken after the 0.35 step, and falling[2] to falling[5] after steps at
        // rate 0, so all five must match exactly.
        assertArrayEquals(falling[1], falling[5], 0);
    }

    @Test
    public void votesOnOutputsThatAllSaturateToZero() throws Exception {
        // Row 0 of xor() is {0, 0, 0}.
        Instance row = MultilayerPerceptronTest.xor()[0];
        Classifier learner = learner("functions.MultilayerPerceptron3 -n", (InstancesHeader) row.dataset());
        learner.trainOnInstance(row);
        // Unscaled, this input drives both sigmoid outputs to exactly 0
        Instance far = new DenseInstance(1.0, new double[]{ 0, 10000, 0 });
        far.setDataset(row.dataset());
        // The first class must get the whole vote even though both outputs are 0, and delta 0
        // requires this exactly.
        assertArrayEquals(new double[]{ 1, 0 }, learner.getVotesForInstance(far), 0);
    }

    @Test
    public void driftRebuildsTheNetwork() throws Exception {
        // ConceptDriftStream switches from sine function 1 to function 2 at instance 5000, with a
        // width of 1, so the change is abrupt.
        String stream = "ConceptDriftStream -s (generators.SineGenerator -f 1) -d (generators.SineGenerator -f 2) -p 5000 -w 1";
        // The first run uses the learner with no detector option, and the second appends -d DDM.
        for (String detector : new String[]{ "", " -d DDM" }) {
            // 10000 instances sampled every 1000 give 10 curve entries. Entry i is taken at
            // instance (i + 1) * 1000.
            LearningCurve curve = evaluate("functions.MultilayerPerceptron3" + detector, stream, 10000, 1000);
            double before = 0;
            double after = 0;
            for (int i = 0;i < curve.numEntries();i++) {
                double drifts = measurement(curve, i, "drift");
                assertTrue(measurement(curve, i, "warning") >= 0 && measurement(curve, i, "error") >= 0);
                // Entries 0 to 4 end at instances 1000 to 5000 and cover only the first concept.
                if (i < 5) {
                    before += drifts;
                } else {
                    after += drifts;
                }
            }
            // No drift may be reported before the concept changes, and at least one must be
            // reported after it.
            assertEquals(0, before, 0);
            assertTrue(after > 0);
            // Training restarted with the new network, and it learned the new concept
            assertTrue(measurement(curve, 9, "model training instances") < 10000);
            assertTrue(measurement(curve, 9, "classifications correct (percent)") > 90);
        }
    }
}
