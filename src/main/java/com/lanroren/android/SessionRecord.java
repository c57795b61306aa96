/*
 * Immutable value holding a connection profile, its service, a product id, a JSON payload, a
 * sequence number and a force flag. Equality and hashing cover all six fields, and toString uses a
 * fixed format.
 */
package com.lanroren.android;

import java.util.Objects;

import org.json.JSONObject;

public final class SessionRecord extends Base {
  public final String productId;
  public final JSONObject payload;
  public final ConnectionSession profile;
  public final GameVpnService service;
  public final long sequence;
  public final boolean force;

  /**
   * The parameter order follows the constructor signature, not the field declaration order.
   */
  public SessionRecord(ConnectionSession profile, GameVpnService service, String productId, JSONObject payload, long sequence, boolean force) {
    this.profile = profile;
    this.service = service;
    this.productId = productId;
    this.payload = payload;
    this.sequence = sequence;
    this.force = force;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof SessionRecord) {
      SessionRecord other = (SessionRecord)o;
      // The primitive fields are compared first, then the objects through Objects.equals.
      // Android's JSONObject does not override equals, so payloads match only when they are the
      // same instance.
      if (this.force == other.force) {
        if (this.sequence == other.sequence) {
          return Objects.equals(this.profile, other.profile) && Objects.equals(this.service, other.service) && Objects.equals(this.productId, other.productId) && Objects.equals(this.payload, other.payload);
        }
        return false;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Fields fold in the order force, sequence, profile, service, productId, payload: with force
    // true and sequence 5 the first steps give 1231 * 31 = 38161, then (38161 + 5) * 31 = 1183146.
    // Later steps wrap silently on int overflow.
    int result = Boolean.hashCode(this.force) * 31;
    result = (Long.hashCode(this.sequence) + result) * 31;
    result = (Objects.hashCode(this.profile) + result) * 31;
    result = (Objects.hashCode(this.service) + result) * 31;
    result = HashUtil.hashCombine(this.productId, result, 31);
    return Objects.hashCode(this.payload) + result;
  }

  @Override
  public final String toString() {
    Long boxedSequence = sequence;
    Boolean boxedForce = force;
    Object[] values = new Object[]{profile, service, productId, payload, boxedSequence, boxedForce};
    String[] names;
    int index;
    // The literal is never empty, so the names are always a to f. They pair by index with profile,
    // service, productId, payload, sequence and force, and print each object's own toString.
    if ("a;b;c;d;e;f".length() == 0) {
      names = new String[0];
    } else {
      names = "a;b;c;d;e;f".split(";");
    }

    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(SessionRecord.class, builder, "[");

    for (index = 0; index < names.length; index++) {
      builder.append(names[index]);
      builder.append("=");
      builder.append(values[index]);
      if (index != names.length - 1) {
        builder.append(", ");
      }
    }
    builder.append("]");
    return builder.toString();
  }
}
