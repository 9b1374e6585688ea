/*
 * Holds a set of ObjectChange entries in a read-only view and gives the object value semantics:
 * two instances are equal and hash alike exactly when their change sets do.
 */
package com.welvotec.keyvaluestore;

import java.util.Collections;
import java.util.Set;

/**
 * An immutable class describing the changes of objects in the store.
 *
 */
public class StoreModified {
    private final Set<ObjectChange> changes;

    /* package */ StoreModified(Set<ObjectChange> changes) {
        // The set is wrapped, not copied, so callers of getChanges cannot modify it, but changes
        // later made to the passed set still show through.
        this.changes = Collections.unmodifiableSet(changes);
    }

    public Set<ObjectChange> getChanges() {
        return changes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoreModified that = (StoreModified) o;

        return changes != null ? changes.equals(that.changes) : that.changes == null;
    }

    @Override
    public int hashCode() {
        return changes != null ? changes.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "StoreModified{" +
                "changes=" + changes +
                '}';
    }
}
