/*
 * Stand-in for the host's Java link (com.wolfram.jlink): hands out the link of the current call.
 */
package com.wolfram.jlink;

public class StdLink {

    /**
     * Never null here, while J/Link's getLink gives null when Java was not called from the kernel.
     */
    private static KernelLink link = new KernelLink();

    public static KernelLink getLink() {
        return link;
    }

    /** Puts in another link, as a test's own. */
    public static void setLink(KernelLink kernelLink) {
        link = kernelLink;
    }
}
