/*
 * Immutable holder for one boolean flag, compared and hashed by that flag alone.
 */
package com.lanroren.android;


public final class AutoLaunchState extends Base {
	public final boolean enabled;

	public AutoLaunchState(boolean flag) {
		enabled = flag;
	}

	@Override
	public final boolean equals(Object other) {
		return other instanceof AutoLaunchState state && enabled == state.enabled;
	}

	@Override
	public final int hashCode() {
		return Boolean.hashCode(enabled);
	}

	@Override
	public final String toString() {
		// The label string holds one name, so the output is the class name, "[", a single
		// name=value pair and "]".
		Object[] values = { enabled };
		String[] names;
		if ("a".length() == 0) {
			names = new String[0];
		} else {
			names = "a".split(";");
		}
		StringBuilder builder = new StringBuilder();
		HashUtil.appendSimpleName(AutoLaunchState.class, builder, "[");
		for (int i = 0; i < names.length; i++) {
			builder.append(names[i]);
			builder.append("=");
			builder.append(values[i]);
			if (i != names.length - 1) {
				builder.append(", ");
			}
		}
		return builder.append("]").toString();
	}
}
