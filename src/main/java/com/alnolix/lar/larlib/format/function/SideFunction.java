/*
 * Names the two sides of a field's content on which a field function acts.
 */
package com.alnolix.lar.larlib.format.function;

/**
 * The side of the content a function works on: PREFIX before it, SUFFIX after it.
 */
public enum SideFunction {
    PREFIX,
    SUFFIX
}
