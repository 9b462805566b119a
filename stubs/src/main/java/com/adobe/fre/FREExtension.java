// Stand-in for the AIR runtime's Java API, which no registry serves: the members the extension calls.
package com.adobe.fre;

/** What the runtime loads: it makes contexts for the ActionScript side. */
public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
