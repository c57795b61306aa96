package com.lanroren.android;

import java.util.List;
import java.util.Objects;

import app.ui.FieldExtractor;

/**
 * Immutable route snapshot. equals and hashCode cover all nine fields and must be changed
 * together.
 */
public final class RouteStatus extends Base {
	public final boolean active;

	public final boolean loading;

	public final String region;

	public final String state;

	public final String error;

	public final List routes;

	public final String selectedId;

	public final String selectedName;

	public final List games;

	public RouteStatus(boolean flag, boolean flag1, String s, String s1, String s2, List list, String s3, String s4, List list1) {
		active = flag;
		loading = flag1;
		region = s;
		state = s1;
		error = s2;
		routes = list;
		selectedId = s3;
		selectedName = s4;
		games = list1;
	}

	/**
	 * Loading takes priority over error, and any non-empty error over the state code. error must
	 * be non-null. Unknown state codes get the generic no-routes text.
	 */
	public final String getStatusMessage() {
		if (loading) {
			return "正在读取线路";
		}
		if (!error.isEmpty()) {
			return "线路读取或探测失败";
		}
		switch (state) {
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

	public final LabelInfo findSelectedRoute() {
		// Returns the first mapped route that passes the filter, or null when none match.
		return (LabelInfo) routes.stream().filter(new SessionFilter(this, 2)).map(new FieldExtractor(7)).findFirst().orElse(null);
	}

	@Override
	public final boolean equals(Object other) {
		return other instanceof RouteStatus status && active == status.active && loading == status.loading && Objects.equals(region, status.region) && Objects.equals(state, status.state)
				&& Objects.equals(error, status.error) && Objects.equals(routes, status.routes) && Objects.equals(selectedId, status.selectedId)
				&& Objects.equals(selectedName, status.selectedName) && Objects.equals(games, status.games);
	}

	@Override
	public final int hashCode() {
		// Each field is folded in with multiplier 31, in the same order and over the same fields
		// as equals.
		int hash = Boolean.hashCode(active) * 31;
		hash = (Boolean.hashCode(loading) + hash) * 31;
		hash = HashUtil.hashCombine(region, hash, 31);
		hash = HashUtil.hashCombine(state, hash, 31);
		hash = HashUtil.hashCombine(error, hash, 31);
		hash = (Objects.hashCode(routes) + hash) * 31;
		hash = HashUtil.hashCombine(selectedId, hash, 31);
		hash = HashUtil.hashCombine(selectedName, hash, 31);
		return Objects.hashCode(games) + hash;
	}

	@Override
	public final String toString() {
		Object[] values = { active, loading, region, state, error, routes, selectedId, selectedName, games };
		String[] names;
		// Names are placeholder letters a to i in field order. Their count must equal
		// values.length, or the loop indexes past the array.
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
