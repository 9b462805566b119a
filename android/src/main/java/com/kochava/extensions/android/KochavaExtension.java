/*
 * Native extension entry point: createContext returns a new KochavaExtensionContext for any type,
 * while initialize and dispose do nothing.
 */
package com.kochava.extensions.android;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class KochavaExtension implements FREExtension {

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        return new KochavaExtensionContext();
    }

    @Override
    public void dispose() {
    }

}
