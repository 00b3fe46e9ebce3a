// Stand-in for the list-view framework's look-up of its managers.
package com.adventnet.client.util;

import com.adventnet.customview.CustomViewManager;

public class LookUpUtil {
    private static final CustomViewManager CV_MANAGER = new CustomViewManager();

    public static CustomViewManager getCVManagerForTable() {
        return CV_MANAGER;
    }
}
