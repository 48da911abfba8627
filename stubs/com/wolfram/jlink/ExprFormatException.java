/*
 * Stand-in for the host's Java link (com.wolfram.jlink): thrown when an Expr is not of the kind
 * asked for.
 */
package com.wolfram.jlink;

public class ExprFormatException extends Exception {

    public ExprFormatException(String message) {
        super(message);
    }
}
