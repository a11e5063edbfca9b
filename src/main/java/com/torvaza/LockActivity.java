/*
 * Adds an abstract lock switch to AdActivity for subclasses.
 */
package com.torvaza;

public abstract class LockActivity extends AdActivity {
    public abstract void setLocked(boolean locked);
}
