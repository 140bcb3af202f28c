/*
 * Android Interpolator giving an elastic ease-out: the value overshoots 1 and oscillates with
 * shrinking size before settling there. The two presets share amplitude 1 and differ only in
 * period.
 */
package view.animation;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator {

    public static final Interpolator ELASTIC_SOFT = new ElasticInterpolator(1.0f, 0.8f);
    public static final Interpolator ELASTIC_SHARP = new ElasticInterpolator(1.0f, 0.7f);
    public float amplitude;
    public float period;

    public ElasticInterpolator(float a, float p) {
        this.amplitude = a;
        this.period = p;
    }

    @Override
    public float getInterpolation(float t) {
        return elasticOut(t, this.amplitude, this.period);
    }

    public final float elasticOut(float t, float a, float p) {
        float s;
        if (t == 0.0f) {
            return 0.0f;
        }
        if (t >= 1.0f) {
            return 1.0f;
        }
        if (p == 0.0f) {
            p = 0.3f;
        }
        if (a == 0.0f || a < 1.0f) {
            a = 1.0f;
            s = p / 4.0f;
        } else {
            s = (float) (p / 6.283185307179586d * Math.asin(1.0f / a));
        }
        // With a = 1 and p = 0.8, s is 0.2, so at t = 0.2 the sine term is 0 and the result is
        // exactly 1.
        return (float) ((Math.pow(2.0d, -10.0f * t) * a * Math.sin(((t - s) * 6.283185307179586d) / p)) + 1.0d);
    }
}
