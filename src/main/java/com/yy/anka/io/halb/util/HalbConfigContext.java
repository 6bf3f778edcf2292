package com.yy.anka.io.halb.util;

/**
 * Per-call context handed to HalbSelector.select.
 */
public class HalbConfigContext {
}
