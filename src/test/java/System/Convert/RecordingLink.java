/*
 * A test link that records each posted message as "symbol::tag: arg, ..." in a list. install makes
 * a fresh one the StdLink link for the current test.
 */
package System.Convert;

import com.wolfram.jlink.KernelLink;
import com.wolfram.jlink.StdLink;

import java.util.ArrayList;
import java.util.List;

/**
 * A link that keeps the messages the converters post, as "symbol::tag: arg, ...".
 */
class RecordingLink extends KernelLink {

    final List<String> messages = new ArrayList<>();

    static RecordingLink install() {
        final RecordingLink link = new RecordingLink();
        StdLink.setLink(link);
        return link;
    }

    @Override
    public void message(String symtag, String[] args) {
        // Arguments are joined with ", ", so Import::noelem with Nope and XLS becomes
        // "Import::noelem: Nope, XLS".
        messages.add(symtag + ": " + String.join(", ", args));
    }
}
