/*
 * Declares an interface with no members.
 */
package com.lanroren.android;

public interface StateListener { }
