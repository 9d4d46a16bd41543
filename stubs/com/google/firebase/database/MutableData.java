/*
 * Stand-in for Firebase Realtime Database's MutableData (com.google.firebase.database), which is
 * not served here: the value a transaction handler reads and changes.
 */
package com.google.firebase.database;

public class MutableData {

    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public Object getValue() {
        return Values.toPlain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.convert(node, valueType);
    }

    public void setValue(Object value) {
        node = Values.toNode(value);
    }
}
