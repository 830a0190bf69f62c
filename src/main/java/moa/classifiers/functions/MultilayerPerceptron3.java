/*
 * Online network classifier that encodes instances with running attribute statistics and trains a
 * feed-forward network one instance at a time. It restarts from scratch whenever a change detector
 * flags drift in the per-instance error. On reset it prepares a fresh detector copy and a
 * learning-rate schedule; the first training instance afterwards builds the network. Each training
 * instance, the first included, takes the next scheduled rate until the schedule is used up. Each
 * step then feeds the network's error on that instance to the detector, and a detected change
 * calls resetLearning, so the next instance rebuilds everything.
 */
package moa.classifiers.functions;

import com.github.javacliparser.FlagOption;
import com.github.javacliparser.FloatOption;
import com.github.javacliparser.IntOption;
import com.github.javacliparser.MultiChoiceOption;
import com.github.javacliparser.StringOption;
import com.yahoo.labs.samoa.instances.Instance;

import java.util.Arrays;

import moa.classifiers.AbstractClassifier;
import moa.classifiers.MultiClassClassifier;
import moa.classifiers.core.driftdetection.ChangeDetector;
import moa.classifiers.functions.mlp.Functions;
import moa.classifiers.functions.mlp.MLP;
import moa.classifiers.functions.mlp.activation.ActivationFunction;
import moa.classifiers.functions.mlp.activation.ActivationSigmoid;
import moa.classifiers.functions.mlp.activation.ActivationTANH;
import moa.core.Measurement;
import moa.core.Utils;
import moa.options.ClassOption;
import moa.utils.Statistics;

public class MultilayerPerceptron3 extends AbstractClassifier implements MultiClassClassifier {
    
    public StringOption hiddenLayersOption = new StringOption("hiddenLayers", 'h', "String with a comma-separated number of neurons at the hidden layer (input layer = number of attributes, output layer = number of classes, 'a' = number of attributes, 'c' = number of classes).","");
    
    public FloatOption learningRateOption = new FloatOption("learningRate", 'l', "Learning rate.", 0.7, 0., Float.MAX_VALUE);
    
    public FloatOption momentumOption = new FloatOption("momentum", 'm', "Momentum.", 0.3, 0., Float.MAX_VALUE);
    
    public MultiChoiceOption activationFunctionOption = new MultiChoiceOption("activationFunction", 'f',
            "Activation function to be used by the neurons.", new String[]{ "Sigmoid", "Hyperbolic tangent" },
            new String[]{ "Sigmoid", "Hyperbolic tangent" }, 0);
    
    public FlagOption doNotConvertNominalAttributesOption = new FlagOption("doNotConvertNominalAttributes", 'c',
			"Do not convert nominal attributes to binary.");
    
    public FlagOption doNotConvertNumericalAttributesOption = new FlagOption("doNotConvertNumericalAttributes", 'n',
			"Do not normalize numerical attributes to the [0,1] interval.");
    
    public IntOption instancesToAdjustLearningRateOption = new IntOption("instancesToAdjustLearningRate", 'a',
            "Number of instances to adjust the learning rate.", 1500, 1, Integer.MAX_VALUE);
    
    public FloatOption learningRateInitialValueOption = new FloatOption("learningRateInitialValue", 's',
            "Initial value of the learning rate.", 1.5, 0., Float.MAX_VALUE);
    
    public MultiChoiceOption learningRateFunctionOption = new MultiChoiceOption("learningRateFunction", 'r',
            "How the learning rate will change from values.", new String[]{ "Slow", "Linear", "Fast"},
            new String[]{ "Slow in the beginning", "Linear reduction", "Fast in the beginning" }, 0);
    
    public FloatOption speedOfChangeOption = new FloatOption("speedOfChange", 'p', "Speed of change.", 4, 2, 12);
    
    public ClassOption driftDetectionMethodOption = new ClassOption("driftDetectionMethod", 'd',
			"Drift detection method to use.", ChangeDetector.class, "CusumDM -l 20");
    
    private MLP mlp;
    
    /**
     * True from a reset until the next training instance builds the network; while true,
     * predictions are all zeros.
     */
    private boolean reset = true;
    
    private ActivationFunction function;
    
    private int numClasses;
    
    private Statistics stats;
    
    private boolean nominalToBinary;
    
    private boolean normalize;
    
    /**
     * Copy of the configured detector, so its state stays apart from the prepared option object;
     * replaced on each reset.
     */
    private ChangeDetector ddm;
    
    /**
     * Network error on the most recent training instance; reported as the error measurement.
     */
    private double error = 0;
    
    /**
     * Warnings and changes counted since the measurements were last read.
     */
    private int numOfWarnings = 0;
    
    private int numOfChanges = 0;
    
    private Functions functions;
    
    /**
     * Index into learningRates for the next training instance; set to -1 and then incremented back
     * to 0 when the schedule ends.
     */
    private int numOfInstances;
    
    /**
     * Stays true until the schedule has been applied to total instances; afterwards the network
     * keeps the last scheduled rate.
     */
    private boolean changeLearningRate;
    
    /**
     * Per-instance learning rates built on reset from the initial value, the learning rate and,
     * for Slow and Fast, the speed of change.
     */
    private double[] learningRates;
    
    @Override
    public double[] getVotesForInstance(Instance inst) {
        double[] votes = new double[inst.numClasses()];
        if (!this.reset) {
            this.stats.replaceMissingValues(inst);
            double[] temp = this.stats.preProcess(inst, this.normalize, this.nominalToBinary);
            // The trailing class columns are cut off so only attribute values reach the network.
            double[] inputs = Arrays.copyOfRange(temp, 0, temp.length - inst.numClasses());
            votes = this.mlp.evaluate(inputs);
            // Removes the bias output
            votes = Arrays.copyOfRange(votes, 1, votes.length);
            double sum = Utils.sum(votes);
            // A zero sum cannot be divided by, so the whole vote goes to the class Utils.maxIndex
            // picks.
            if (sum == 0.0) {
                int max = Utils.maxIndex(votes);
                votes = new double[votes.length];
                votes[max] = 1.0;
            } else {
                Utils.normalize(votes, sum);
            }
        }
        return votes;
    }

    @Override
    public void resetLearningImpl() {
        this.reset = true;
        this.stats = new Statistics();
        switch(this.activationFunctionOption.getChosenIndex()) {
            case 0:
                this.function = new ActivationSigmoid();
                break;
            case 1:
                this.function = new ActivationTANH();
                break;
            default:
                break;
        }
        // The prepared option object is copied so each reset starts a detector with fresh state.
        this.ddm = ((ChangeDetector)this.getPreparedClassOption(this.driftDetectionMethodOption)).copy();
        this.ddm.resetLearning();
        this.nominalToBinary = !this.doNotConvertNominalAttributesOption.isSet();
        this.normalize = !this.doNotConvertNumericalAttributesOption.isSet();
        this.functions = new Functions();
        this.numOfInstances = 0;
        this.changeLearningRate = true;
        // The schedule is rebuilt here, so it restarts after every reset, including those
        // triggered by detected drift.
        int total = this.instancesToAdjustLearningRateOption.getValue();
        double start = this.learningRateInitialValueOption.getValue();
        double learn = this.learningRateOption.getValue();
        double speed = this.speedOfChangeOption.getValue();
        switch(this.learningRateFunctionOption.getChosenIndex()) {
            case 0:
                this.learningRates = this.functions.slow(total, start, learn, speed);
                break;
            case 1:
                this.learningRates = this.functions.linear(total, start, learn);
                break;
            // Index 2, the Fast choice, lands here along with any other value not matched above.
            default:
                this.learningRates = this.functions.fast(total, start, learn, speed);
                break;
        }
    }
    
    // Each hidden layer entry is a number, or 'a'/'c' optionally followed by a multiplier
    private int[] neuronsPerLayer(double[] temp, Instance inst) {
        // An empty option is read as no hidden layers; entries such as "c3" with 4 classes give 12
        // neurons.
        String[] h = this.hiddenLayersOption.getValue().split(",");
        int size = h[0].isEmpty() ? 0 : h.length;
        int[] nn_neurons = new int[size+2];
        nn_neurons[0] = temp.length - inst.numClasses();
        nn_neurons[nn_neurons.length-1] = inst.numClasses();
        for (int i = 0;i < size;i++) {
            if (h[i].contains("a")) {
                String[] parts = h[i].split("a");
                nn_neurons[i+1] = parts.length > 0 ? Integer.parseInt(parts[1]) * nn_neurons[0] : nn_neurons[0]; 
            } else if (h[i].contains("c")) {
                String[] parts = h[i].split("c");
                nn_neurons[i+1] = parts.length > 0 ? Integer.parseInt(parts[1]) * inst.numClasses() : inst.numClasses(); 
            } else {
                nn_neurons[i+1] = Integer.parseInt(h[i]);
            }
        }
        return nn_neurons;
    }
    
    /**
     * Applies learningRates[0..total-1] to the first total training instances after a reset, e.g.
     * with total 1500, instances 1 to 1500 take entries 0 to 1499 and the 1501st switches the
     * schedule off without changing the rate, so the schedule must hold at least total entries.
     */
    private void updateLearningRate() {
        if (this.changeLearningRate) {
            int total = this.instancesToAdjustLearningRateOption.getValue();
            if (this.numOfInstances == total) {
                this.numOfInstances = -1;
                this.changeLearningRate = false;
            } else {
                this.mlp.setLearningRate(this.learningRates[this.numOfInstances]);
            }
            this.numOfInstances++;
        }
    }
    
    @Override
    public void trainOnInstanceImpl(Instance inst) {
        this.stats.computeStatistics(inst);
        double[] temp = this.stats.preProcess(inst, this.normalize, this.nominalToBinary);
        if (this.reset) {
            this.reset = false;
            int[] nn_neurons = neuronsPerLayer(temp, inst);
            // The network starts with learningRate, but updateLearningRate below replaces it with
            // the first scheduled value in this same call.
            this.mlp = new MLP(nn_neurons, this.learningRateOption.getValue(), this.momentumOption.getValue(), this.function);
            this.numClasses = nn_neurons[nn_neurons.length-1];
        }
        // Must run after the network exists, since it sets the rate on mlp.
        this.updateLearningRate();
        double[] inputs = Arrays.copyOfRange(temp, 0, temp.length - this.numClasses);
        double[] result = Arrays.copyOfRange(temp, temp.length - this.numClasses, temp.length);
        double[] output = this.mlp.learnOnline(inputs, result);
        // The error of this instance's output against its target is the signal the drift detector
        // watches.
        this.error = this.mlp.evaluateError(output, result);
        this.ddm.input(this.error);
        // A change discards the network, statistics, detector and schedule through resetLearning;
        // the next training instance rebuilds them, and predictions return all zeros until then.
        if (this.ddm.getChange()) {
            this.numOfChanges++;
            this.resetLearning();
        } else if (this.ddm.getWarningZone())
            this.numOfWarnings++;
    }

    @Override
    protected Measurement[] getModelMeasurementsImpl() {
        // Counts cover the period since the last call, since they are zeroed after reading; error
        // is only the latest instance's value.
        Measurement[] measurements = {
			new Measurement("drift", this.numOfChanges),
			new Measurement("warning", this.numOfWarnings),
			new Measurement("error", this.error)
		};
		this.numOfWarnings = 0;
		this.numOfChanges = 0;
		return measurements;
    }

    @Override
    public void getModelDescription(StringBuilder out, int indent) {
        
    }

    @Override
    public boolean isRandomizable() {
        return false;
    }
    
}
