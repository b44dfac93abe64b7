/*
 * Sorted set seeded with the owner's id and Worker's current id; equal ids collapse.
 */
package com.apptimize;

import java.util.TreeSet;

class IdSet extends TreeSet {
    final IdentifiedItem owner;

    IdSet(IdentifiedItem owner) {
        super();
        this.owner = owner;

        add(owner.getId());
        add(Worker.getCurrentId());
    }
}
