// Stand-in for the vendor persistence framework's ActionInfo: one pending operation on a row of a DataObject.
package com.adventnet.persistence;

import java.io.Serializable;

public class ActionInfo implements Serializable {
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final Row value;

    public ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }
}
