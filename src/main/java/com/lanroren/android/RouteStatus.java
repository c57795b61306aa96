/*
 * Immutable snapshot of route selection: smart and loading flags, the selection, a status code, an
 * error text, route lists and two route ids. It compares by value over all nine fields.
 * getStatusMessage turns the flags, error and code into user text. findSelectedRoute picks one
 * entry out of routes.
 */
package com.lanroren.android;

import java.util.List;
import java.util.Objects;

import app.ui.FieldExtractor;

public final class RouteStatus extends Base {
	public final boolean smart;

	public final boolean loading;

	public final String selection;

	public final String code;

	public final String error;

	public final List routes;

	public final String preferredRouteId;

	public final String recommendedId;

	public final List lines;

	public RouteStatus(boolean flag, boolean flag1, String s, String s1, String s2, List list, String s3, String s4, List list1) {
		smart = flag;
		loading = flag1;
		selection = s;
		code = s1;
		error = s2;
		routes = list;
		preferredRouteId = s3;
		recommendedId = s4;
		lines = list1;
	}

	/**
	 * Loading wins over error, and error wins over code. Error and code must be non-null, because
	 * isEmpty and a string switch throw NullPointerException on null. Any unlisted code gives the
	 * generic no-routes text.
	 */
	public final String getStatusMessage() {
		if (loading) {
			return "正在读取线路";
		}
		if (!error.isEmpty()) {
			return "线路读取或探测失败";
		}
		switch (code) {
			case "NOT_READ":
				return "尚未读取线路";
			case "GAME_NOT_MATCHED":
				return "所选应用未匹配游戏，请手动选线";
			case "NO_MEASUREMENT":
				return "暂无可用测量，请重试或手动选线";
			case "CONTINENT_UNKNOWN":
				return "所在洲未知，请手动选线";
			default:
				return "暂无可选线路";
		}
	}

	/**
	 * Returns the first route that passes SessionFilter(this, 2), mapped by FieldExtractor(7), or
	 * null when none passes.
	 */
	public final LabelInfo findSelectedRoute() {
		return (LabelInfo) routes.stream().filter(new SessionFilter(this, 2)).map(new FieldExtractor(7)).findFirst().orElse(null);
	}

	@Override
	public final boolean equals(Object other) {
		return other instanceof RouteStatus status && smart == status.smart && loading == status.loading && Objects.equals(selection, status.selection) && Objects.equals(code, status.code)
				&& Objects.equals(error, status.error) && Objects.equals(routes, status.routes) && Objects.equals(preferredRouteId, status.preferredRouteId)
				&& Objects.equals(recommendedId, status.recommendedId) && Objects.equals(lines, status.lines);
	}

	@Override
	public final int hashCode() {
		// Folds the nine fields in the same order that equals compares them, multiplying by 31
		// between steps.
		int hash = Boolean.hashCode(smart) * 31;
		hash = (Boolean.hashCode(loading) + hash) * 31;
		hash = HashUtil.hashCombine(selection, hash, 31);
		hash = HashUtil.hashCombine(code, hash, 31);
		hash = HashUtil.hashCombine(error, hash, 31);
		hash = (Objects.hashCode(routes) + hash) * 31;
		hash = HashUtil.hashCombine(preferredRouteId, hash, 31);
		hash = HashUtil.hashCombine(recommendedId, hash, 31);
		return Objects.hashCode(lines) + hash;
	}

	@Override
	public final String toString() {
		// The nine labels pair with the nine values by index.
		Object[] values = { smart, loading, selection, code, error, routes, preferredRouteId, recommendedId, lines };
		String[] names;
		if ("a;b;c;d;e;f;g;h;i".length() == 0) {
			names = new String[0];
		} else {
			names = "a;b;c;d;e;f;g;h;i".split(";");
		}
		StringBuilder builder = new StringBuilder();
		HashUtil.appendSimpleName(RouteStatus.class, builder, "[");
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
