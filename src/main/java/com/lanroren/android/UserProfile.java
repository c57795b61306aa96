package com.lanroren.android;

import java.util.Collections;
import java.util.List;
import java.util.Objects;


/**
 * Equality covers all eleven fields. roles is kept as passed and compared by List.equals, so the
 * order of roles matters.
 */
public final class UserProfile extends Base {
  public final String displayName;
  public final String avatarUrl;
  public final String bio;
  public final String location;
  public final String website;
  public final String timezone;
  public final String language;
  public final String theme;
  public final String status;
  public final List roles;
  public final Boolean verified;

  public UserProfile(String displayName, String avatarUrl, String bio, String location, String website,
      String timezone, String language, String theme, String status, List roles, Boolean verified) {
    this.displayName = displayName;
    this.avatarUrl = avatarUrl;
    this.bio = bio;
    this.location = location;
    this.website = website;
    this.timezone = timezone;
    this.language = language;
    this.theme = theme;
    this.status = status;
    this.roles = roles;
    this.verified = verified;
  }

  /**
   * empty() equals any profile with blank strings, an empty roles list of any kind and null
   * verified. It does not equal one with verified false. Its roles list cannot be modified.
   */
  public static UserProfile empty() {
    return new UserProfile("", "", "", "", "", "", "", "", "",
        Collections.emptyList(), null);
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof UserProfile) {
      UserProfile other = (UserProfile) o;
      return Objects.equals(displayName, other.displayName) && Objects.equals(avatarUrl, other.avatarUrl)
          && Objects.equals(bio, other.bio) && Objects.equals(location, other.location)
          && Objects.equals(website, other.website) && Objects.equals(timezone, other.timezone)
          && Objects.equals(language, other.language) && Objects.equals(theme, other.theme)
          && Objects.equals(status, other.status) && Objects.equals(roles, other.roles)
          && Objects.equals(verified, other.verified);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // The hash folds the fields in the same order as equals, so equal profiles hash alike.
    int result = Objects.hashCode(displayName) * 31;
    result = HashUtil.hashCombine(avatarUrl, result, 31);
    result = HashUtil.hashCombine(bio, result, 31);
    result = HashUtil.hashCombine(location, result, 31);
    result = HashUtil.hashCombine(website, result, 31);
    result = HashUtil.hashCombine(timezone, result, 31);
    result = HashUtil.hashCombine(language, result, 31);
    result = HashUtil.hashCombine(theme, result, 31);
    result = HashUtil.hashCombine(status, result, 31);
    result = (Objects.hashCode(roles) + result) * 31;
    return Objects.hashCode(verified) + result;
  }

  @Override
  public final String toString() {
    Object[] values = {displayName, avatarUrl, bio, location, website, timezone, language, theme, status,
        roles, verified};
    // Labels pair with values by index, so both arrays must match in length and order.
    String[] names = "a;b;c;d;e;f;g;h;i;j;k".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(UserProfile.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
