/*
 * An immutable pair of id and name for one pick-list choice; both are strings and may be null.
 */
package com.adventnet.servicedesk.helpdesk;

/**
 * One choice of a pick list on a form: the id it stores and the name it shows.
 */
public class CommonListForm {

    private final String id;
    private final String name;

    public CommonListForm(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
