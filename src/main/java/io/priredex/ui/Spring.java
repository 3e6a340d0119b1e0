package io.priredex.ui;

/** One animated value chasing a target under a damped spring: response is
 * the undamped period and damping the damping ratio. */
final class Spring {
    private final float response;
    private final float damping;
    float value;
    float velocity;

    Spring(float response, float damping, float value) {
        this.response = response;
        this.damping = damping;
        target = value;
        this.value = value;
    }

    float target;

    void snap(float to) {
        value = target = to;
        velocity = 0f;
    }

    /** Advances by dt in substeps of at most 0.004; returns false once
     * settled, snapping exactly onto the target. */
    boolean step(float dt) {
        if (settled()) {
            value = target;
            velocity = 0f;
            return false;
        }
        // omega is 2π divided by the period. With response 0.5, omega is about 12.57 and k about
        // 158.
        float omega = (float) (2 * Math.PI / response);
        float k = omega * omega;
        float c = 2 * damping * omega;
        // Substeps keep the explicit Euler steps small enough for stiff springs. For example, a
        // frame of 0.016 becomes 4 steps of 0.004, and dt of 0 still runs one step of 0.
        int n = Math.max(1, (int) Math.ceil(dt / 0.004f));
        float h = dt / n;
        for (int i = 0; i < n; i++) {
            float a = -k * (value - target) - c * velocity;
            velocity += a * h;
            value += velocity * h;
        }
        return true;
    }

    boolean settled() {
        // Both the distance and the speed must be under their thresholds, so a spring that passes
        // through the target quickly is not treated as settled.
        return Math.abs(value - target) < 0.0008f && Math.abs(velocity) < 0.004f;
    }
}
