/*
 * Holds one complex value as a real and an imaginary double, set once in the constructor and read
 * only through getters.
 */
package com.melvovik.micarray.audio;

/**
 * An immutable complex number, the element type of Fft.
 */
public final class Complex {
    private final double real;
    private final double imag;

    public Complex(double real, double imag) {
        this.real = real;
        this.imag = imag;
    }

    public double getReal() {
        return real;
    }

    public double getImag() {
        return imag;
    }
}
