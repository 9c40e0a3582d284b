// Stand-in for Chaquopy's PyObject (see Python.java): a module, or a value a call gave back.
package com.chaquo.python;

public class PyObject {
    private final Python python;
    private final String module;
    private final Object value;

    PyObject(Python python, String module, Object value) {
        this.python = python;
        this.module = module;
        this.value = value;
    }

    public PyObject callAttr(String name, Object... args) {
        return new PyObject(python, null, python.send(module, name, args));
    }

    public int toInt() {
        return ((Number) value).intValue();
    }
}
