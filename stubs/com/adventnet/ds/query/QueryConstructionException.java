// Stand-in for the vendor persistence framework's error for a query that cannot be built.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
}
