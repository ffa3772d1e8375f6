// Stand-in for the Realm database library: query results as a plain list of stored objects.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The stored objects that matched a query, in store order. It is a snapshot: objects stored
 * later do not appear in it.
 */
public class RealmResults<E> extends ArrayList<E> {
    private final List<Object> table;

    RealmResults(List<Object> table, Collection<E> matches) {
        // The list accepts add and remove here, which Realm's results reject with
        // UnsupportedOperationException, and removing from it leaves the store alone.
        super(matches);
        this.table = table;
    }

    /** Results are complete as soon as they exist. */
    public boolean load() {
        return true;
    }

    public boolean isLoaded() {
        return true;
    }

    /** Removes these objects from the store and empties this list; true if any were removed. */
    public boolean deleteAllFromRealm() {
        synchronized (Realm.STORES) {
            Set<Object> doomed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            doomed.addAll(this);
            boolean removed = table.removeIf(doomed::contains);
            clear();
            return removed;
        }
    }
}
