/*
 * Immutable value pairing a label, a ServiceCommand and an active flag, with equality, hashing and
 * text all built from those three fields.
 */
package app.ui;

import com.lanroren.android.Base;

import com.lanroren.android.HashUtil;

import java.util.Objects;

public final class RouteKey extends Base {
   public final String label;
   public final ServiceCommand action;
   public final boolean active;

   public RouteKey(String label, ServiceCommand action, boolean active) {
      this.label = label;
      this.action = action;
      this.active = active;
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof RouteKey) {
         RouteKey key = (RouteKey) other;
         // Objects.equals allows a null label or action, and hashCode uses the same three fields,
         // so equal keys hash alike.
         if (this.active == key.active && Objects.equals(this.label, key.label) && Objects.equals(this.action, key.action)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public final int hashCode() {
      // Boolean.hashCode gives 1231 for true and 1237 for false; the result is scaled by 31 before
      // HashUtil combines it with the label.
      int seed = Boolean.hashCode(this.active) * 31;
      int combined = HashUtil.hashCombine(this.label, seed, 31);
      return Objects.hashCode(this.action) + combined;
   }

   @Override
   public final String toString() {
      Boolean activeValue = this.active;
      Object[] values = new Object[3];
      int index = 0;
      values[0] = this.label;
      values[1] = this.action;
      values[2] = activeValue;
      String[] names;
      // The split always yields the three names a, b and c, printed with label, action and active
      // in that order, for example a=Go, b=START, c=true.
      if ("a;b;c".length() == 0) {
         names = new String[0];
      } else {
         names = "a;b;c".split(";");
      }
      Class<RouteKey> type = RouteKey.class;
      StringBuilder builder = new StringBuilder();
      HashUtil.appendSimpleName(type, builder, "[");
      for (; index < names.length; index++) {
         builder.append(names[index]);
         builder.append("=");
         builder.append(values[index]);
         if (index != names.length - 1) {
            builder.append(", ");
         }
      }
      return builder.append("]").toString();
   }
}
