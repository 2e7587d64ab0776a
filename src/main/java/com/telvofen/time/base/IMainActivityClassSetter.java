/*
 * A single-method contract that hands an implementer a Class object; the wildcard lets it accept
 * any type.
 */
package com.telvofen.time.base;

public interface IMainActivityClassSetter {
    void setMainActivityClass(Class<?> mainActivityClass);
}
