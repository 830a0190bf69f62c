/*
 * Holds static helpers that MultilayerPerceptron3Test also imports. They run a prequential
 * evaluation from a command-line string, read a named column of its learning curve, build a
 * prepared learner for a header, and create the four XOR rows. The tests use them on
 * MultilayerPerceptron. They check accuracy on generated streams, that XOR is learned only with a
 * hidden layer and survives copying, the effect of the nominal and normalization options, and that
 * missing values never produce a non-finite accuracy.
 */
package moa.classifiers.functions;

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

import moa.classifiers.Classifier;
import moa.core.Utils;
import moa.evaluation.preview.LearningCurve;
import moa.options.ClassOption;
import moa.tasks.Task;

import org.junit.Test;

public class MultilayerPerceptronTest {

    // Runs EvaluatePrequential as moa.DoTask does
    static LearningCurve evaluate(String learner, String stream, int instances, int frequency) throws Exception {
        // For example, evaluate("functions.MultilayerPerceptron", "generators.SEAGenerator",
        // 10000, 10000) parses "EvaluatePrequential -l (functions.MultilayerPerceptron) -s
        // (generators.SEAGenerator) -i 10000 -f 10000".
        Task task = (Task) ClassOption.cliStringToObject("EvaluatePrequential -l (" + learner + ") -s (" + stream
                + ") -i " + instances + " -f " + frequency, Task.class, null);
        return (LearningCurve) task.doTask();
    }

    static double measurement(LearningCurve curve, int entry, String name) {
        // Scans the column names for an exact match. A missing column raises AssertionError, so a
        // renamed measurement makes the test fail.
        for (int i = 0;i < curve.getMeasurementNameCount();i++) {
            if (curve.getMeasurementName(i).equals(name)) {
                return curve.getMeasurement(entry, i);
            }
        }
        throw new AssertionError("no column " + name);
    }

    static double accuracy(String learner, String stream) throws Exception {
        // The sample frequency equals the instance count, so the last curve entry is the accuracy
        // after all 10000 instances.
        LearningCurve curve = evaluate(learner, stream, 10000, 10000);
        return measurement(curve, curve.numEntries() - 1, "classifications correct (percent)");
    }

    static Classifier learner(String cli, InstancesHeader header) throws Exception {
        Classifier learner = (Classifier) ClassOption.cliStringToObject(cli, Classifier.class, null);
        // Gives the learner the header before preparing it, so it can train and vote on rows built
        // from that header without first seeing a stream.
        learner.setModelContext(header);
        learner.prepareForUse();
        return learner;
    }

    // The four rows of XOR over two numeric inputs
    static Instance[] xor() {
        ArrayList<Attribute> attributes = new ArrayList<>();
        attributes.add(new Attribute("a"));
        attributes.add(new Attribute("b"));
        attributes.add(new Attribute("class", Arrays.asList("0", "1")));
        Instances data = new Instances("xor", attributes, 0);
        data.setClassIndex(2);
        InstancesHeader header = new InstancesHeader(data);
        Instance[] rows = new Instance[4];
        for (int i = 0;i < 4;i++) {
            // The inputs are i / 2 and i % 2, and the class is their XOR. For example, i = 2 gives
            // {1, 0, 1} and i = 3 gives {1, 1, 0}.
            rows[i] = new DenseInstance(1.0, new double[]{ i / 2, i % 2, (i / 2) ^ (i % 2) });
            // Each row is attached to the header, so its class index and attribute types are
            // known.
            rows[i].setDataset(header);
        }
        return rows;
    }

    @Test
    public void learnsAStream() throws Exception {
        // SEA's majority class is about 64%
        assertTrue(accuracy("functions.MultilayerPerceptron", "generators.SEAGenerator") > 80);
    }

    @Test
    public void learnsXorOnlyWithAHiddenLayer() throws Exception {
        // Every form: numbers, 'a', 'aN', 'c', 'cN', comma-separated
        for (String hidden : new String[]{ "", "a2,c2", "c,a2", "a,4" }) {
            Instance[] rows = xor();
            Classifier learner = learner("functions.MultilayerPerceptron -h " + hidden, (InstancesHeader) rows[0].dataset());
            for (int i = 0;i < 20000;i++) {
                // The four rows are cycled, 5000 passes over each.
                learner.trainOnInstance(rows[i % 4]);
            }
            // MOA copies a learner by serializing it
            Classifier copy = learner.copy();
            int correct = 0;
            for (Instance row : rows) {
                correct += Utils.maxIndex(learner.getVotesForInstance(row)) == (int) row.classValue() ? 1 : 0;
                // The copy must give exactly the same votes, so serialization must carry every
                // weight and setting.
                assertArrayEquals(learner.getVotesForInstance(row), copy.getVotesForInstance(row), 0);
            }
            // With hidden as the message, this requires that the empty specification gets fewer
            // than 4 rows right and that every other specification gets all 4.
            assertEquals(hidden, hidden.isEmpty(), correct < 4);
        }
    }

    @Test
    public void hyperbolicTangentLearns() throws Exception {
        // Meets the same 80% bar on SEA that the default settings meet in learnsAStream.
        assertTrue(accuracy("functions.MultilayerPerceptron -f 1 -l 0.1", "generators.SEAGenerator") > 80);
    }

    @Test
    public void convertsNominalAndNormalizesNumericUnlessTurnedOff() throws Exception {
        // color = green or shape = circle: linear in binary columns, not in the value indices
        String stagger = "generators.STAGGERGenerator -f 2";
        // Must reach 100% within 0.5 points with default settings, but stay below 95% with -c.
        assertEquals(100, accuracy("functions.MultilayerPerceptron", stagger), 0.5);
        assertTrue(accuracy("functions.MultilayerPerceptron -c", stagger) < 95);
        // SEA's attributes range over [0,10]
        double normalized = accuracy("functions.MultilayerPerceptron", "generators.SEAGenerator");
        // Turning normalization off with -n must cost at least 5 points of accuracy.
        assertTrue(accuracy("functions.MultilayerPerceptron -n", "generators.SEAGenerator") < normalized - 5);
    }

    @Test
    public void missingValuesNeverReachTheNetwork() throws Exception {
        // Reads missing.arff from the test classpath.
        String file = getClass().getResource("/missing.arff").getPath();
        for (String learner : new String[]{ "functions.MultilayerPerceptron", "functions.MultilayerPerceptron3" }) {
            // With 1000 instances sampled every 10, each learner gives up to 100 entries, and
            // every one must be finite.
            LearningCurve curve = evaluate(learner, "ArffFileStream -f " + file, 1000, 10);
            for (int i = 0;i < curve.numEntries();i++) {
                assertTrue(Double.isFinite(measurement(curve, i, "classifications correct (percent)")));
            }
        }
    }
}
