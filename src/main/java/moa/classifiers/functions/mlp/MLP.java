package moa.classifiers.functions.mlp;

import java.io.Serializable;
import java.util.Random;

import moa.classifiers.functions.mlp.activation.ActivationFunction;

/**
 * A fully connected feed-forward network trained online by back-propagation with momentum.
 */
public class MLP implements Serializable {

    // outputs[l][0] is the bias unit of layer l, always 1; outputs[l][1..] its neurons
    private double[][] outputs;

    // weights[l][j][i] joins unit i of layer l (0 = bias) to neuron j + 1 of layer l + 1
    private double[][][] weights;

    // The last change of each weight, for the momentum
    private double[][][] changes;

    private double learningRate;

    private double momentum;

    private ActivationFunction function;

    // nn_neurons: the inputs, then the hidden layer sizes, the last entry the outputs
    public MLP(int[] nn_neurons, double learningRate, double momentum, ActivationFunction function) {
        this.learningRate = learningRate;
        this.momentum = momentum;
        this.function = function;
        // A fixed seed, so two runs on one stream give one result
        Random random = new Random(1);
        this.outputs = new double[nn_neurons.length][];
        this.weights = new double[nn_neurons.length - 1][][];
        this.changes = new double[nn_neurons.length - 1][][];
        for (int l = 0;l < nn_neurons.length;l++) {
            this.outputs[l] = new double[nn_neurons[l] + 1];
            this.outputs[l][0] = 1.0;
        }
        for (int l = 0;l < this.weights.length;l++) {
            // Each row has nn_neurons[l] + 1 entries, the first of which is the weight of the
            // bias.
            this.weights[l] = new double[nn_neurons[l + 1]][nn_neurons[l] + 1];
            this.changes[l] = new double[nn_neurons[l + 1]][nn_neurons[l] + 1];
            for (double[] w : this.weights[l]) {
                for (int i = 0;i < w.length;i++) {
                    // Each weight starts uniformly within [-0.5, 0.5).
                    w[i] = random.nextDouble() - 0.5;
                }
            }
        }
    }

    // The output layer, its bias entry at index 0
    public double[] evaluate(double[] inputs) {
        // The inputs are copied from index 1, so the bias at index 0 stays 1. More inputs than
        // nn_neurons[0] make arraycopy throw.
        System.arraycopy(inputs, 0, this.outputs[0], 1, inputs.length);
        for (int l = 0;l < this.weights.length;l++) {
            for (int j = 0;j < this.weights[l].length;j++) {
                double sum = 0;
                for (int i = 0;i < this.outputs[l].length;i++) {
                    sum += this.weights[l][j][i] * this.outputs[l][i];
                }
                // Writing at j + 1 never overwrites the bias of the next layer.
                this.outputs[l + 1][j + 1] = this.function.function(sum);
            }
        }
        // The copy matters because outputs is overwritten by the next call.
        return this.outputs[this.outputs.length - 1].clone();
    }

    // One back-propagation step towards result; returns the output of its forward pass
    public double[] learnOnline(double[] inputs, double[] result) {
        double[] output = this.evaluate(inputs);
        // result needs one target per output neuron. The derivative is taken at the output value,
        // as ActivationFunction requires.
        double[] delta = new double[result.length];
        for (int j = 0;j < result.length;j++) {
            delta[j] = (result[j] - output[j + 1]) * this.function.derivative(output[j + 1]);
        }
        // Layers are walked from the output back, and each pass turns delta into the error terms
        // of the layer below.
        for (int l = this.weights.length - 1;l >= 0;l--) {
            // The input layer needs no error terms
            double[] below = new double[l > 0 ? this.outputs[l].length - 1 : 0];
            for (int j = 0;j < delta.length;j++) {
                for (int i = 0;i < this.outputs[l].length;i++) {
                    if (i > 0 && l > 0) {
                        // This reads the weight before the update below changes it, so the error
                        // passed down uses the weights of the forward pass.
                        below[i - 1] += this.weights[l][j][i] * delta[j];
                    }
                    // The step is the rate times delta times the unit's output, plus momentum
                    // times the previous step. It can therefore be nonzero even at rate 0.
                    double change = this.learningRate * delta[j] * this.outputs[l][i] + this.momentum * this.changes[l][j][i];
                    this.weights[l][j][i] += change;
                    this.changes[l][j][i] = change;
                }
            }
            for (int i = 0;i < below.length;i++) {
                // The derivative is applied only after all neurons above have added their share.
                below[i] *= this.function.derivative(this.outputs[l][i + 1]);
            }
            // Below the first layer this is empty, which ends the work.
            delta = below;
        }
        return output;
    }

    // The mean squared error of an output of evaluate against the targets
    public double evaluateError(double[] output, double[] result) {
        double error = 0;
        for (int j = 0;j < result.length;j++) {
            error += (result[j] - output[j + 1]) * (result[j] - output[j + 1]);
        }
        // An empty result gives 0 / 0, which is NaN.
        return error / result.length;
    }

    /**
     * The new rate is used from the next learnOnline call on.
     */
    public void setLearningRate(double learningRate) {
        this.learningRate = learningRate;
    }
}
