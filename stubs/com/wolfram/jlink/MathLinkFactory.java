/*
 * Stand-in for the host's Java link (com.wolfram.jlink): makes loopback links.
 */
package com.wolfram.jlink;

public class MathLinkFactory {

    public static LoopbackLink createLoopbackLink() throws MathLinkException {
        return new LoopbackLink();
    }
}
