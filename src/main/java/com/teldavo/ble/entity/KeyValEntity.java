/*
 * Holds a key and a value as public Object fields, so readers cast them back.
 */
package com.teldavo.ble.entity;

public class KeyValEntity {

    public Object key;
    public Object val;

    public <E> KeyValEntity(E key, E val) {
        this.key = key;
        this.val = val;
    }

}
