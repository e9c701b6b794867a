/*
 * Single-method contract for objects that can be told to update.
 */
package com.dorvano.myfuellog2.spese;

public interface Updateable {
    public void update();
}
