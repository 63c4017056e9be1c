/*
 * Serializable value pairing a level number and an iteration count with an array of algorithm
 * names. The five-argument constructor packs its three names into a new array in message, digest,
 * encrypt order, so getAlgorithms()[0], [1] and [2] follow that order.
 */
package com.elvefen.faces.android.http.security;

import java.io.Serializable;

public class SecurityLevel implements Serializable {

    private static final long serialVersionUID = -7060210544600464481L;
    private int mLevel;
    private int mIteration;
    private String[] mAlgorithms;

    public SecurityLevel(int level, int iteration, String[] algorithm) {
        super();
        mLevel = level;
        mIteration = iteration;

        // The array reference is stored as passed and getAlgorithms returns that same reference,
        // so a caller that changes an element changes this object.
        mAlgorithms = algorithm;
    }

    public SecurityLevel(int level, int iteration, String messageAlgorithm, String digestAlgorithm,
                         String encryptAlgorithm) {
        this(level, iteration, new String[] { messageAlgorithm, digestAlgorithm, encryptAlgorithm });
    }

    public int getLevel() {
        return mLevel;
    }

    public int getIteration() {
        return mIteration;
    }

    public String[] getAlgorithms() {
        return mAlgorithms;
    }

}
