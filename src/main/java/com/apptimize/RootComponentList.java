/*
 * A component list that always starts with the root component as its first element and keeps a
 * reference to the tree it came from.
 */
package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<Component> {

    final ComponentTree tree;
    final Component rootComponent;

    RootComponentList(ComponentTree tree, Component rootComponent) {
        this.tree = tree;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }
}
