/*
 * Mutable, ordered list of headers with an initial capacity of 16; toString prints it like a list,
 * e.g. "[]", and clone is Object.clone, so a clone shares the same list.
 */
package com.renlarel.face_sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HeaderGroup implements Cloneable, Serializable {

    public final List<Header> headers;

    public HeaderGroup() {
        this.headers = new ArrayList<>(16);
    }




    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString(){
        return this.headers.toString();
    }

}
