package com.lanroren.android;

import java.util.Objects;


/**
 * The backend's capability flags. Every field is part of equality, so the same versions with a
 * different replication control version are a different value.
 */
public final class Capabilities extends Base {
  public final int accessProtectionVersion;
  public final String mtuContract;
  public final String replicationCarrier;
  public final int replicationControlVersion;

  public Capabilities(int accessProtectionVersion, String mtuContract, String replicationCarrier,
      int replicationControlVersion) {
    this.accessProtectionVersion = accessProtectionVersion;
    this.mtuContract = mtuContract;
    this.replicationCarrier = replicationCarrier;
    this.replicationControlVersion = replicationControlVersion;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof Capabilities) {
      Capabilities other = (Capabilities) o;
      return accessProtectionVersion == other.accessProtectionVersion
          && replicationControlVersion == other.replicationControlVersion
          && Objects.equals(mtuContract, other.mtuContract)
          && Objects.equals(replicationCarrier, other.replicationCarrier);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Example: versions 2 and 1 start the hash at (2 * 31 + 1) * 31 = 1953. int overflow wraps
    // silently.
    int result = (accessProtectionVersion * 31 + replicationControlVersion) * 31;
    result = HashUtil.hashCombine(mtuContract, result, 31);
    return Objects.hashCode(replicationCarrier) + result;
  }

  @Override
  public final String toString() {
    Object[] values = {accessProtectionVersion, mtuContract, replicationCarrier,
        replicationControlVersion};
    String[] names = "a;b;c;d".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(Capabilities.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
