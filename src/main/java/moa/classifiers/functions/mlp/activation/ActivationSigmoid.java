/*
 * Logistic activation mapping any sum into 0 to 1; its derivative comes from the output y as y(1 -
 * y).
 */
package moa.classifiers.functions.mlp.activation;

public class ActivationSigmoid implements ActivationFunction {

    @Override
    public double function(double x) {
        return 1.0 / (1.0 + Math.exp(-x));
    }

    @Override
    public double derivative(double y) {
        return y * (1.0 - y);
    }
}
