/*
 * Online classifier that encodes each instance with running attribute statistics and trains a
 * feed-forward network on it one instance at a time. Training updates the statistics and encodes
 * the instance into an array whose last numClasses entries are the target. On the first instance
 * after a reset it also builds the network from that array's width and the hiddenLayers option.
 * Prediction encodes the instance the same way, drops the target columns, evaluates the network
 * and turns its outputs into a distribution. resetLearningImpl must run before training, since it
 * creates the statistics object and picks the activation function.
 */
package moa.classifiers.functions;

import com.github.javacliparser.FlagOption;
import com.github.javacliparser.FloatOption;
import com.github.javacliparser.MultiChoiceOption;
import com.github.javacliparser.StringOption;
import com.yahoo.labs.samoa.instances.Instance;

import java.util.Arrays;
import java.util.stream.DoubleStream;

import moa.classifiers.AbstractClassifier;
import moa.classifiers.MultiClassClassifier;
import moa.classifiers.functions.mlp.MLP;
import moa.classifiers.functions.mlp.activation.ActivationFunction;
import moa.classifiers.functions.mlp.activation.ActivationSigmoid;
import moa.classifiers.functions.mlp.activation.ActivationTANH;
import moa.core.Measurement;
import moa.core.Utils;
import moa.utils.Statistics;

public class MultilayerPerceptron extends AbstractClassifier implements MultiClassClassifier {
    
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
    
    private MLP mlp;
    
    /**
     * True from a reset until the next training instance builds the network; while it is true,
     * getVotesForInstance returns all zeros and never touches the network.
     */
    private boolean reset = true;
    
    private ActivationFunction function;
    
    /**
     * Output layer size, fixed when the network is built and used to split each encoded instance
     * into inputs and targets.
     */
    private int numClasses;
    
    /**
     * Running per-attribute statistics shared by training and prediction, so both encode instances
     * the same way; replaced on every reset.
     */
    private Statistics stats;
    
    private boolean nominalToBinary;
    
    private boolean normalize;
    
    @Override
    public double[] getVotesForInstance(Instance inst) {
        double[] votes = new double[inst.numClasses()];
        if (!this.reset) {
            // Missing attribute values are filled in from the running statistics before encoding.
            this.stats.replaceMissingValues(inst);
            double[] temp = this.stats.preProcess(inst, this.normalize, this.nominalToBinary);
            // The encoded array ends with the class columns, which are cut off so only attribute
            // values reach the network.
            double[] inputs = Arrays.copyOfRange(temp, 0, temp.length - inst.numClasses());
            votes = this.mlp.evaluate(inputs);
            // Removes the bias output
            votes = Arrays.copyOfRange(votes, 1, votes.length);
            // Dividing by the sum turns outputs into a distribution, e.g. outputs 0.2 and 0.6
            // become 0.25 and 0.75.
            double sum = DoubleStream.of(votes).sum();
            // A zero sum cannot be divided by, so the whole vote goes to the first class holding
            // the largest output.
            if (sum == 0.0) {
                temp = new double[inst.numClasses()];
                double max = DoubleStream.of(votes).max().getAsDouble();
                for (int i = 0;i < votes.length;i++) {
                    if (votes[i] == max) {
                        temp[i] = 1.0;
                        break;
                    }
                }
                return temp;
            } else {
                Utils.normalize(votes, sum);
            }
        }
        return votes;
    }

    @Override
    public void resetLearningImpl() {
        this.reset = true;
        // Fresh statistics mean normalisation and missing-value replacement start over from the
        // next instance.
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
        this.nominalToBinary = !this.doNotConvertNominalAttributesOption.isSet();
        this.normalize = !this.doNotConvertNumericalAttributesOption.isSet();
    }
    
    // Each hidden layer entry is a number, or 'a'/'c' optionally followed by a multiplier
    private int[] neuronsPerLayer(double[] temp, Instance inst) {
        // An empty option splits to a single empty string, which is read as no hidden layers,
        // leaving only the input and output layers.
        String[] h = this.hiddenLayersOption.getValue().split(",");
        int size = h[0].isEmpty() ? 0 : h.length;
        // Sizes run input, hidden layers, output; e.g. option "10,a2,c" with 8 encoded inputs and
        // 3 classes gives [8, 10, 16, 3, 3].
        int[] nn_neurons = new int[size+2];
        nn_neurons[0] = temp.length - inst.numClasses();
        nn_neurons[nn_neurons.length-1] = inst.numClasses();
        for (int i = 0;i < size;i++) {
            // 'a' is tested before 'c', so an entry holding both letters is sized from the input
            // count.
            if (h[i].contains("a")) {
                String[] parts = h[i].split("a");
                // Splitting "a2" yields ["", "2"], so the multiplier is 2; a bare "a" splits to an
                // empty array and uses the input count itself.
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
    
    @Override
    public void trainOnInstanceImpl(Instance inst) {
        // Statistics are updated before encoding, so the current instance already counts toward
        // the normalisation it is encoded with.
        this.stats.computeStatistics(inst);
        double[] temp = this.stats.preProcess(inst, this.normalize, this.nominalToBinary);
        if (this.reset) {
            this.reset = false;
            // Input size comes from the encoded width, which depends on the normalise and
            // nominal-to-binary settings, so the network can only be sized once an instance has
            // been encoded.
            int[] nn_neurons = neuronsPerLayer(temp, inst);
            this.mlp = new MLP(nn_neurons, this.learningRateOption.getValue(), this.momentumOption.getValue(), this.function);
            this.numClasses = nn_neurons[nn_neurons.length-1];
        }
        // Targets are the trailing numClasses entries of the encoded array; the leading entries
        // are the network inputs.
        double[] inputs = Arrays.copyOfRange(temp, 0, temp.length - this.numClasses);
        double[] result = Arrays.copyOfRange(temp, temp.length - this.numClasses, temp.length);
        this.mlp.learnOnline(inputs, result);
    }

    @Override
    protected Measurement[] getModelMeasurementsImpl() {
        return null;
    }

    @Override
    public void getModelDescription(StringBuilder out, int indent) {
        
    }

    @Override
    public boolean isRandomizable() {
        return false;
    }
    
}
