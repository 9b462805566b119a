// Stand-in for the AIR runtime's Java API, which no registry serves: the members the extension calls.
package com.adobe.fre;

/** A function that ActionScript calls by the name the context maps it to. */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
