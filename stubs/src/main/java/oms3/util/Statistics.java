package oms3.util;

/**
 * Stand-in for the simulation framework's statistics helpers, which can't be had: the least
 * squares fit used for the regression coefficients.
 */
public class Statistics {

    /**
     * The fit of y on x: {intercept, slope, r2}.
     */
    public static double[] linearReg(double[] x, double[] y) {
        int n = x.length;
        double mx = 0, my = 0;
        for (int i = 0; i < n; i++) {
            mx += x[i] / n;
            my += y[i] / n;
        }
        double sxx = 0, sxy = 0, syy = 0;
        for (int i = 0; i < n; i++) {
            sxx += (x[i] - mx) * (x[i] - mx);
            sxy += (x[i] - mx) * (y[i] - my);
            syy += (y[i] - my) * (y[i] - my);
        }
        double slope = sxy / sxx;
        return new double[] { my - slope * mx, slope, sxy * sxy / (sxx * syy) };
    }

    /**
     * The standard error of the fit coef = {intercept, slope, ...} of y on x: sqrt(SSE/(n-2)).
     */
    public static double stderrReg(double[] coef, double[] y, double[] x) {
        double sse = 0;
        for (int i = 0; i < y.length; i++) {
            double e = y[i] - (coef[0] + coef[1] * x[i]);
            sse += e * e;
        }
        return Math.sqrt(sse / (y.length - 2));
    }
}
