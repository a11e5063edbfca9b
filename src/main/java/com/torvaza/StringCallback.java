/*
 * Callback that receives one string.
 */
package com.torvaza;

public interface StringCallback{
    void accept(String str);
}
