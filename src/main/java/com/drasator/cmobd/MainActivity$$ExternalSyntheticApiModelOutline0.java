/*
 * Empty abstract class with no members, so it holds no behaviour.
 */
package com.drasator.cmobd;

public abstract class MainActivity$$ExternalSyntheticApiModelOutline0 {}
