/*
 * Fills the unused space of a body with one repeated pad byte, placed either before or after the
 * bytes already there. Callers build an instance with pad(char) or pad(int) and may choose the
 * side through side(). The format machinery then calls exec with the body to pad, and the returned
 * count is the number of pad bytes added.
 */
package com.alnolix.lar.larlib.format.function;

import com.alnolix.lar.larlib.format.FormatDirection;
import com.alnolix.lar.larlib.format.FormatFunction;
import com.alnolix.lar.larlib.format.body.BodyData;

import java.nio.ByteBuffer;

/**
 * Preenche o campo com um caracter espec√≠fico nas n posicoes faltantes.
 * <pre>
 *     szListaItens.addFunction(FunctionPad.pad('|')... );
 * </pre>
 *
 * @see #pad(char) Pad using a char.
 * @see #pad(int) Pad using an integer.
 */
public class FunctionPad implements FormatFunction {

    /**
     * The zero char stays the pad until with() sets another.
     */
    private char pad = 0;
    /**
     * Prefix is the default side, and any side other than SUFFIX pads in front.
     */
    private SideFunction side = SideFunction.PREFIX;

    public int exec(BodyData body) {
        int remaining = body.remaining();
        byte[] padding = new byte[remaining];
        for (int i = 0; i < padding.length; i++) {
            // The char is narrowed to its low 8 bits, so a char of 0x141 becomes the byte 0x41.
            padding[i] = (byte) pad;
        }

        if (side == SideFunction.SUFFIX){
            body.putBytes(padding);
        } else {
            // Prefix padding rebuilds the whole content. A fresh buffer of the body's capacity
            // gets the padding first and the current bytes after it, then replaces the body's
            // bytes. If both together exceed that capacity, ByteBuffer.put throws
            // BufferOverflowException.
            ByteBuffer newBuffer = ByteBuffer.allocate(body.capacity());
            newBuffer.put(padding);
            newBuffer.put(body.returnBytes());
            body.overrideBytes(newBuffer.array());
        }
        return remaining;
    }

    @Override
    public int exec(ByteBuffer content, FormatDirection direction, BodyData bodyData) {
        // The content and direction are ignored, so padding depends only on the body.
        return exec(bodyData);
    }

    @Override
    public FormatFunction side(SideFunction side) {
        this.side = side;
        return this;
    }

    @Override
    public FormatFunction clone() {
        try {
            // Object.clone gives a shallow copy with the same pad char and side; null is returned
            // if cloning is refused.
            return (FormatFunction) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public FunctionPad with(char with) {
        this.pad = with;
        return this;
    }

    public static FunctionPad pad(char with) {
        return new FunctionPad().with(with);
    }

    public static FunctionPad pad(int with) {
        // The int is cast to char, so pad(48) pads with '0'.
        return new FunctionPad().with((char) with);
    }

}
