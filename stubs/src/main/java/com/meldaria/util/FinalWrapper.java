// Stand-in for the host ERP platform: a mutable holder usable from inner classes.
package com.meldaria.util;

public class FinalWrapper<T> {

    private T wrapperReference;

    public T getWrapperReference() {
        return wrapperReference;
    }

    public void setWrapperReference(T wrapperReference) {
        this.wrapperReference = wrapperReference;
    }
}
