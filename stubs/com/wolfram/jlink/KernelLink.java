/*
 * Stand-in for the host's Java link (com.wolfram.jlink): the link to the kernel that called the
 * converter. This one writes each message to standard error and is never interrupted.
 */
package com.wolfram.jlink;

/**
 * A class here, while in J/Link KernelLink is an interface.
 */
public class KernelLink {

    public void message(String symtag, String arg) {
        message(symtag, new String[] {arg});
    }

    public void message(String symtag, String[] args) {
        System.err.println(symtag + ": " + String.join(", ", args));
    }

    public boolean wasInterrupted() {
        return false;
    }
}
