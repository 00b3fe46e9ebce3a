package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Common formatting.
 */
public class CommonUtil {

    /** A number as text with the configured decimal places (setting Decimal_Places / Cost, 2 by default). */
    public static String getDoubleAsStringBasedOnGlobalConfig(Double value) throws Exception {
        if (value == null) {
            return "";
        }
        int places = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("Decimal_Places", "Cost", "2"));
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toPlainString();
    }
}
