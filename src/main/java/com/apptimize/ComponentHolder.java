/*
 * Holds either a ComponentRoot or a plain component list and serves one list from whichever was
 * given. When a root is present, getComponents delegates to it and ignores the stored list; with
 * neither, it returns null.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ComponentHolder {

    private final ComponentRoot component;
    private final List<Component> components;

    public ComponentHolder(ComponentRoot component, List<Component> components) {
        this.component = component;
        // The list is copied so later changes to the caller's list do not show here; a null list
        // stays null.
        this.components = (components == null) ? null : new ArrayList<>(components);
    }

    public static ComponentHolder fromComponent(ComponentRoot component) {
        return new ComponentHolder(component, null);
    }

    public static ComponentHolder fromList(List<Component> components) {
        return new ComponentHolder(null, components);
    }

    public ComponentRoot getComponent() {
        return component;
    }

    public List<Component> getComponents() {
        return (component != null) ? component.getComponents() : components;
    }

}
