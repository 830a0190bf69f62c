package moa.classifiers.functions.mlp.activation;

import java.io.Serializable;

/**
 * What a neuron applies to its weighted sum, and the derivative that back-propagation needs.
 */
public interface ActivationFunction extends Serializable {

    /** The neuron's output for the weighted sum x. */
    double function(double x);

    /** The derivative of the function where it gives the output y. */
    double derivative(double y);
}
