// Stand-in for the AIR runtime's Java API, which no registry serves: the members the extension calls.
package com.adobe.fre;

/** An ActionScript value; reading it as another type fails, as a type mismatch does. */
public class FREObject {
    private final Object value;

    protected FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) {
        return new FREObject(value);
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    private <T> T as(Class<T> type) {
        if (!type.isInstance(value)) {
            // Throws IllegalStateException here, whereas the AIR runtime's getters throw the
            // checked FRETypeMismatchException.
            throw new IllegalStateException("Type mismatch: " + value + " is no " + type.getSimpleName());
        }
        return type.cast(value);
    }

    public String getAsString() {
        return as(String.class);
    }

    public boolean getAsBool() {
        return as(Boolean.class);
    }

    public double getAsDouble() {
        return as(Number.class).doubleValue();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
