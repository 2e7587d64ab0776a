package com.telvofen.time.di;

/**
 * Interface that serves as an identifier for classes that
 * provide a component.
 */
public interface HasComponent<Component> {
    /**
     * Returns the component this object exposes for injection.
     */
    Component getComponent();
}
