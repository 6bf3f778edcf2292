package com.yy.anka.io.core.invoke;

/**
 * Base of the per-call contexts a caller may pass among a method's arguments.
 */
public class Context {
}
