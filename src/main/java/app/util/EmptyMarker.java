/*
 * A stateless marker type: every instance equals every other, and all share one hash code (the
 * class's own) and print as the simple class name, so any instance can replace another.
 */
package app.util;

public final class EmptyMarker {

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else {
            if (other != null) {
                if (EmptyMarker.class == other.getClass()) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public final int hashCode() {
        return EmptyMarker.class.hashCode();
    }

    @Override
    public final String toString() {
        return EmptyMarker.class.getSimpleName();
    }
}
