/*
 * Accepts a code point when its Unicode script is HAN; UnicodeScript.of throws for invalid code
 * points.
 */
package com.lanroren.android;

import java.util.function.IntPredicate;

public final class HanScriptPredicate implements IntPredicate {
  public HanScriptPredicate() {
  }

  @Override
  public final boolean test(int codePoint) {
    return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN;
  }
}
