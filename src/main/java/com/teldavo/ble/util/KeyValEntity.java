/*
 * Pairs any key with any value as public Objects.
 */
package com.teldavo.ble.util;

public class KeyValEntity {
    public Object key;
    public Object val;
    public <E> KeyValEntity(E key,E val){
        this.key = key;
        this.val = val;
    }
}
