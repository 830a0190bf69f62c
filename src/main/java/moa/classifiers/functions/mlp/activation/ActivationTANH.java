/*
 * Hyperbolic tangent activation with outputs in -1 to 1; its derivative comes from the output y as
 * 1 - y².
 */
package moa.classifiers.functions.mlp.activation;

public class ActivationTANH implements ActivationFunction {

    @Override
    public double function(double x) {
        return Math.tanh(x);
    }

    @Override
    public double derivative(double y) {
        return 1.0 - y * y;
    }
}
