/*
 * The contract for functions such as padding that fields run on their BodyData in a given
 * direction. FormatField.apply calls exec, and the pad factory calls side to choose prefix or
 * suffix.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.BodyData;
import com.alnolix.lar.larlib.format.function.SideFunction;

import java.nio.ByteBuffer;

/**
 * A function a field applies to its body, such as padding. Fields clone their functions when a
 * template is copied, so each copy has its own.
 */
public interface FormatFunction extends Cloneable {

    /**
     * Runs on the body of a field. content holds the field's text at that point.
     *
     * @return how many bytes the function added
     */
    int exec(ByteBuffer content, FormatDirection direction, BodyData bodyData);

    /** Selects the side the function works on. */
    FormatFunction side(SideFunction side);

    /**
     * Redeclared public so fields can call clone through the interface type, since Object.clone is
     * protected.
     */
    FormatFunction clone();
}
