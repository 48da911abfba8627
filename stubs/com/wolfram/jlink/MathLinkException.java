/*
 * Stand-in for the host's Java link (com.wolfram.jlink): a value the link cannot carry.
 */
package com.wolfram.jlink;

public class MathLinkException extends Exception {

    /**
     * Carries only a message, while J/Link's also carries an error code.
     */
    public MathLinkException(String message) {
        super(message);
    }
}
