package com.ixnebex.callblocker;

/**
 * Data binding property ids; _all, value 0, stands for every property at once.
 */
public class BR {
  public static final int _all = 0;
}
