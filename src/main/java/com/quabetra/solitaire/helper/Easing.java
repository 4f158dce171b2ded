/*
 * Maps a progress value through a chosen easing curve, so an animation can speed up, slow down,
 * overshoot, bounce or oscillate instead of moving at a constant rate. The only entry point, ease,
 * switches on the Ease constant. It either evaluates a closed-form curve inline or calls a private
 * helper with fixed exponents, overshoot, amplitude and period values. All helpers are pure static
 * functions and share no state beyond the pi constant. Input is expected in 0..1. The power, sine,
 * circ and bounce curves map 0 to 0 and 1 to 1, while the back and elastic curves leave that range
 * in between.
 */
package com.quabetra.solitaire.helper;

abstract class Easing {

    /**
     * A null easing throws NullPointerException from the switch. A constant that no case handles
     * reaches the final return unchanged, which makes it linear.
     */
    public static float ease(Ease easing, float value) {

        switch (easing) {
            // The quad, cubic, quart and quint families differ only in the exponent passed, 2 to
            // 5. For example, QUAD_IN at 0.5 gives 0.25 and QUINT_IN at 0.5 gives about 0.031.
            case QUAD_IN:
                return powerIn(value, 2);
            case QUAD_OUT:
                return powerOut(value, 2);
            case QUAD_IN_OUT:
                return powerInOut(value, 2);
            case CUBIC_IN:
                return powerIn(value, 3);
            case CUBIC_OUT:
                return powerOut(value, 3);
            case CUBIC_IN_OUT:
                return powerInOut(value, 3);
            case QUART_IN:
                return powerIn(value, 4);
            case QUART_OUT:
                return powerOut(value, 4);
            case QUART_IN_OUT:
                return powerInOut(value, 4);
            case QUINT_IN:
                return powerIn(value, 5);
            case QUINT_OUT:
                return powerOut(value, 5);
            case QUINT_IN_OUT:
                return powerInOut(value, 5);
            case SINE_IN:
                // Quarter cosine curve: at 0.5 it gives 1 − cos(π/4) ≈ 0.293.
                return (float) (1 - Math.cos((value * pi) / 2));
            case SINE_OUT:
                return (float) (Math.sin((value * pi) / 2));
            case SINE_IN_OUT:
                // Half cosine wave shifted and scaled into 0..1, so 0.5 maps exactly to 0.5.
                return (float) (-0.5 * (Math.cos(pi * value) - 1));
            case BACK_IN:
                return backIn(value);
            case BACK_OUT:
                return backOut(value);
            case BACK_IN_OUT:
                return backInOut(value, 1.7f);
            case CIRC_IN:
                // Quarter circle: at 0.5 it gives 1 − √0.75 ≈ 0.134.
                return (float) -(Math.sqrt(1 - value * value) - 1);
            case CIRC_OUT:
                // Shifting by −1 turns the input range into −1..0, so the root traces the rising
                // quarter circle: 0.5 becomes −0.5, which gives √0.75 ≈ 0.866.
                value--;
                return (float) Math.sqrt(1 - value * value);
            case CIRC_IN_OUT:
                value *= 2;
                if (value < 1)
                    return (float) (-0.5 * (Math.sqrt(1 - value * value) - 1));
                // Java evaluates the left operand first, so (value -= 2) updates value before the
                // second read and the product is (v − 2)². Example: 0.75 doubles to 1.5, shifts to
                // −0.5, and gives 0.5·(√0.75 + 1) ≈ 0.933.
                return (float) (0.5 * (Math.sqrt(1 - (value -= 2) * value) + 1));
            case BOUNCE_IN:
                return bounceIn(value);
            case BOUNCE_OUT:
                return bounceOut(value);
            case BOUNCE_IN_OUT:
                // Each half squeezes a full bounce into half the range. At 0.5 the second branch
                // gives bounceOut(0)·0.5 + 0.5 = 0.5, so the two halves meet.
                if (value < 0.5f) {
                    return bounceIn(value *= 2) * 0.5f;
                } else {
                    return bounceOut(value * 2 - 1) * 0.5f + 0.5f;
                }
            case ELASTIC_IN:
                // Amplitude is 1 for every elastic case; the in-out variant uses a longer period,
                // 0.45 instead of 0.3.
                return elasticIn(value, 1, 0.3);
            case ELASTIC_OUT:
                return elasticOut(value, 1, 0.3);
            case ELASTIC_IN_OUT:
                return elasticInOut(value, 1, 0.45);
        }

        return value;
    }

    /**
     * Double precision keeps the sine and cosine arguments from losing accuracy before the final
     * cast.
     */
    private static final double pi = Math.PI;

    private static float backIn(float value) {
        // Evaluates v²((s + 1)v − s) with s = 1.7, the same shape backInOut uses, so the curve
        // dips below zero first. At 0.5 it gives 0.25·(1.35 − 1.7) = −0.0875.
        return (float) (value * value * (value * 2.7 - 1.7));
    }

    private static float backOut(float value) {
        // Mirrors backIn around the end point, so the curve overshoots above 1. At 0.5 the shifted
        // value −0.5 gives 0.25·(−1.35 + 1.7) + 1 = 1.0875.
        value--;
        return (float) (value * value * (value * 2.7 + 1.7) + 1.0);
    }

    private static float backInOut(float value, float overshoot) {
        // After the input is doubled, the first half runs the back-in shape on 0..1. The second
        // half is shifted by 2 to run the mirrored shape on −1..0, and the +2 lifts it to end at
        // 1.
        overshoot = (float) (overshoot * 1.525);
        value *= 2;
        if (value < 1)
            return (float) (0.5 * (value * value * ((overshoot + 1) * value - overshoot)));
        value -= 2;
        return (float) (0.5 * (value * value * ((overshoot + 1) * value + overshoot) + 2));
    }

    /**
     * Four parabolic pieces split at the three break points, each peaking at its constant offset.
     * For example, at 1.5/2.75 the second piece returns exactly 0.75, and at 1 the last piece
     * returns 1.
     */
    private static float bounceOut(float value) {
        final double breakp1 = 1 / 2.75;
        final double breakp2 = 2 / 2.75;
        final double breakp3 = 2.5 / 2.75;
        if (value < breakp1) {
            return (float) (7.5625 * value * value);
        }
        if (value < breakp2) {
            return (float) (7.5625 * ((float)(value - 1.5 / 2.75)) * ((float)(value - 1.5 / 2.75)) + .75);
        }
        if (value < breakp3) {
            return (float) (7.5625 * ((float)(value - 2.25 / 2.75)) * ((float)(value - 2.25 / 2.75)) + .9375);
        } else {
            return (float) (7.5625 * ((float)(value - 2.625 / 2.75)) * ((float)(value - 2.625 / 2.75)) + .984375);
        }
    }

    private static float bounceIn(float value) {
        // Reflecting bounceOut in both axes puts the bounces at the start; 0 maps to 0 and 1 maps
        // to 1.
        return 1 - bounceOut(1 - value);
    }

    private static float elasticOut(float value, double amplitude, double period) {
        // The exact end points are returned directly, so the sine term cannot leave a small
        // residue at the start or end.
        if (value == 0 || value == 1) {
            return value;
        }
        double a = amplitude;
        double p = period;
        double pi2 = Math.PI * 2;
        // Phase offset s is derived from amplitude and period. With amplitude 1, asin(1) = π/2, so
        // s = p/4, which is 0.075 for period 0.3. An amplitude below 1 would push the asin
        // argument above 1 and yield NaN.
        double s = p / pi2 * Math.asin(1 / a);
        // A sine decaying by 2^(−10v) around 1 produces the settling oscillation.
        return (float) (a * Math.pow(2, -10 * value) * Math.sin((value - s) * pi2 / p) + 1);
    }

    private static float elasticIn(float value, double amplitude, double period) {
        if (value == 0 || value == 1) {
            return value;
        }
        double a = amplitude;
        double p = period;
        double pi2 = Math.PI * 2;
        double s = p / pi2 * Math.asin(1 / a);
        // The pre-decrement happens before sin reads value, so both factors use v − 1 and the
        // amplitude grows from 2^−10 toward 1.
        return (float) -(a * Math.pow(2, 10 * --value) * Math.sin((value - s) * pi2 / p));
    }

    /**
     * Unlike the one-sided helpers, this has no end-point shortcut, so 0 and 1 go through the
     * formula.
     */
    private static float elasticInOut(float value, double amplitude, double period) {
        double a = amplitude;
        double p = period;
        double pi2 = Math.PI * 2;
        double s = p / pi2 * Math.asin(1 / a);
        value *= 2;
        if (value < 1) {
            // Both branches decrement after doubling, so each works on 2v − 1: negative in the
            // first half, positive in the second.
            return (float) (-0.5f * (a * Math.pow(2, 10 * --value) * Math.sin((value - s) * pi2 / p)));
        }
        // At 0.5, value becomes 0, s is 0.1125 and the sine argument is −π/2, giving −1·0.5 + 1 =
        // 0.5.
        return (float) (a * Math.pow(2, -10 * --value) * Math.sin((value - s) * pi2 / p) * 0.5f + 1);
    }

    private static float powerIn(float value, double power) {
        return (float)Math.pow(value, power);
    }

    private static float powerOut(float value, double power) {
        // Mirror of powerIn: at 0.5 with power 2 it gives 1 − 0.25 = 0.75.
        return (float)(1 - Math.pow(1 - value, power));
    }

    private static float powerInOut(float value, double power) {
        // Doubling lets each half reuse a full power curve at half height. With power 2, 0.25
        // gives 0.5·0.5² = 0.125 and 0.75 gives 1 − 0.5·0.5² = 0.875.
        value*= 2.0f;
        if (value < 1)
            return (float)(0.5 * Math.pow(value, power));
        return (float)(1 - 0.5 * Math.abs(Math.pow(2 - value, power)));
    }
}
