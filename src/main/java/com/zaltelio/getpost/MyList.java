package com.zaltelio.getpost;

import java.util.ArrayList;

/**
 * The list that regex results are built in and read from: add, get, size and for-each.
 */
public class MyList<T> extends ArrayList<T>{
}
