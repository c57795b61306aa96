/*
 * Empty abstract base that FlagPair, LabelInfo and SessionRecord extend.
 */
package com.lanroren.android;

public abstract class Base {
}
