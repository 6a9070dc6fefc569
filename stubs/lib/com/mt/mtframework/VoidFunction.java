/*
 * Replacement for com.mt.mtframework.VoidFunction, an outside library that no registry serves:
 * one piece of work with no argument and no result, run by MtThread.
 */
package com.mt.mtframework;

public abstract class VoidFunction {
    public abstract void Function();
}
