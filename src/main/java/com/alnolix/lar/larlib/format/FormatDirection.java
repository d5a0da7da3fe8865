/*
 * Tells a FormatFunction whether it runs on parsed input or on text being rendered.
 */
package com.alnolix.lar.larlib.format;

/**
 * Whether a format function runs while an input is parsed or while an output is rendered.
 */
public enum FormatDirection {
    PARSE,
    RENDER
}
