// Stand-in for the AIR runtime's Java API, which no registry serves: the members the extension calls.
package com.adobe.fre;

/** An ActionScript Array of values. */
public class FREArray extends FREObject {
    private final FREObject[] items;

    public FREArray(FREObject... items) {
        super(items);
        this.items = items;
    }

    public long getLength() {
        return items.length;
    }

    public FREObject getObjectAt(long index) {
        return items[(int) index];
    }
}
