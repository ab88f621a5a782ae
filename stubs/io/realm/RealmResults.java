// Stand-in for Realm's query results (see Realm.java): a snapshot list.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E> extends ArrayList<E> {
    /**
     * Unlike Realm's live results, which update as the data changes, this list is a fixed copy
     * taken when findAll ran.
     */
    RealmResults(Collection<E> items) {
        super(items);
    }
}
