// Stand-in for the list-view framework's view data: the model that a custom view request yields.
package com.adventnet.customview;

public class ViewData {
    private final Object model;

    public ViewData(Object model) {
        this.model = model;
    }

    public Object getModel() {
        return model;
    }
}
