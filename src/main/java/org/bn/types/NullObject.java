package org.bn.types;

/**
 * NullObject denotes object that represents NULL values.
 */
public class NullObject {

    @Override
    public boolean equals(Object obj) {
        // Any two NullObject instances are equal, subclasses included; null never is.
        return obj instanceof NullObject;
    }

    @Override
    public int hashCode() {
        // All NullObjects are equal, so they share one hash code, as hash maps and sets need.
        return 0;
    }
}
