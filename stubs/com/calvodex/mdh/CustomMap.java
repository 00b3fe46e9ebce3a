// Stand-in for the multi-helpdesk framework's map of helpdesk details: entries kept in the order they were put.
package com.calvodex.mdh;

import java.util.LinkedHashMap;

public class CustomMap<K, V> extends LinkedHashMap<K, V> {
}
