package com.lanroren.android;

import java.util.List;
import java.util.Objects;


/**
 * The lists are kept as passed and compared by element order. publishedAt is compared as text, so
 * two spellings of one time are unequal. Changing a list after construction changes equals and
 * hashCode.
 */
public final class ArticleDetails extends Base {
  public final String title;
  public final String subtitle;
  public final List<String> authors;
  public final List<String> images;
  public final String summary;
  public final String category;
  public final String publishedAt;
  public final List<Region> comments;
  public final String link;

  public ArticleDetails(String title, String subtitle, List<String> authors, List<String> images, String summary,
      String category, String publishedAt, List<Region> comments, String link) {
    this.title = title;
    this.subtitle = subtitle;
    this.authors = authors;
    this.images = images;
    this.summary = summary;
    this.category = category;
    this.publishedAt = publishedAt;
    this.comments = comments;
    this.link = link;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof ArticleDetails) {
      ArticleDetails other = (ArticleDetails) o;
      return Objects.equals(title, other.title) && Objects.equals(subtitle, other.subtitle)
          && Objects.equals(authors, other.authors) && Objects.equals(images, other.images)
          && Objects.equals(summary, other.summary) && Objects.equals(category, other.category)
          && Objects.equals(publishedAt, other.publishedAt) && Objects.equals(comments, other.comments)
          && Objects.equals(link, other.link);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // The hash folds the nine fields in a fixed order matching equals, so equal articles hash
    // alike.
    int result = Objects.hashCode(title) * 31;
    result = HashUtil.hashCombine(subtitle, result, 31);
    result = (Objects.hashCode(authors) + result) * 31;
    result = (Objects.hashCode(images) + result) * 31;
    result = HashUtil.hashCombine(summary, result, 31);
    result = HashUtil.hashCombine(category, result, 31);
    result = HashUtil.hashCombine(publishedAt, result, 31);
    result = (Objects.hashCode(comments) + result) * 31;
    return Objects.hashCode(link) + result;
  }

  @Override
  public final String toString() {
    Object[] values = {title, subtitle, authors, images, summary, category, publishedAt, comments, link};
    // Labels pair with values by index, so both arrays must match in length and order.
    String[] names = "a;b;c;d;e;f;g;h;i".split(";");
    StringBuilder builder = new StringBuilder();
    HashUtil.appendSimpleName(ArticleDetails.class, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
