/*
 * Turns a StatusSnapshot into what the main screen shows: a status line and up to two action
 * buttons. isAccelerating is the shared test that statusText and buildState both check first, so
 * the accelerating look always wins over phase-based text and buttons. ButtonState is an immutable
 * value whose equality covers all three fields, and secondary may be null.
 */
package app.ui;

import com.lanroren.android.ConnectionState;
import com.lanroren.android.HashUtil;
import com.lanroren.android.StatusSnapshot;

import com.lanroren.android.Base;

import java.util.Objects;

public final class ButtonState extends Base {
    public final RouteKey primary;
    /**
     * Set only in the accelerating state, where it holds the stop button. It is null otherwise.
     */
    public final RouteKey secondary;
    public final boolean accelerating;

    public ButtonState(boolean accelerating, RouteKey primary, RouteKey secondary) {
        this.accelerating = accelerating;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * All five conditions must hold. A null plan code or a null health flag counts as not
     * accelerating, because both equals calls accept null.
     */
    public static boolean isAccelerating(StatusSnapshot state) {
        return state.connected
                && !state.serverInfo.active
                && state.state == ConnectionState.RUNNING
                && "AVAILABLE".equals(state.serverInfo.plan.code)
                && Boolean.TRUE.equals(state.appState.active);
    }

    /**
     * True as soon as the tunnel is connected or the phase has left IDLE, whatever the other flags
     * say.
     */
    public static boolean isBusy(StatusSnapshot state) {
        return state.connected || state.state != ConnectionState.IDLE;
    }

    public static String statusText(StatusSnapshot state) {
        boolean accelerating = isAccelerating(state);
        ConnectionState phase = state.state;
        if (accelerating) {
            return "加速中";
        }
        // Reached only when not accelerating. An example is connected with serverInfo.active true,
        // which isAccelerating rejects. A stopping tunnel skips this branch and gets the stopping
        // text.
        if (state.connected && state.serverInfo.active && phase != ConnectionState.STOPPING) {
            return "总控状态待确认";
        }
        // Cases follow the declaration order of ConnectionState.
        return switch (phase.ordinal()) {
            // Ordinals 0 and 10, and any past 11, have no label here and yield the empty string.
            case 1 -> "等待 VPN 授权";
            case 2 -> "正在启动服务";
            case 3 -> "正在智能匹配线路";
            case 4 -> "正在建立会话";
            case 5 -> "正在测量接入 MTU";
            case 6 -> "正在确认 MTU";
            case 7 -> "等待线路节点";
            case 8 -> "正在建立隧道";
            case 9 -> {
                // With no handshake yet, the text stays on connecting to the entry, whatever the
                // plan code is.
                if (state.traffic.handshakeMillis == null) yield "正在连接入口";
                // The null handshake check runs first. Past it, plan.code must be non-null, since a
                // string switch on null throws NullPointerException.
                yield switch (state.serverInfo.plan.code) {
                    case "PREPARING" -> "线路准备中";
                    case "RECOVERING" -> "线路恢复中";
                    case "UNAVAILABLE" -> "线路当前不可用";
                    case "UNKNOWN" -> "线路状态未知";
                    // Any other code, including AVAILABLE when not accelerating, gets the generic
                    // confirming text.
                    default -> "正在确认连接";
                };
            }
            case 11 -> "正在停止";
            default -> "";
        };
    }

    public static boolean hasAuthFailure(StatusSnapshot state) {
        // lastError is checked for null before statusCode is called, and savedAccount.name must be
        // non-null. Logged out after a 401 with a saved name gives true, and the same with an
        // empty name gives false.
        return !state.loggedIn && state.lastError != null
                && state.lastError.statusCode() == 401 && !state.savedAccount.name.isEmpty();
    }

    /**
     * Order matters because the first matching rule wins. A stopping tunnel shows a disabled
     * button even while connected is still true.
     */
    public static ButtonState buildState(StatusSnapshot state) {
        // Accelerating is the only case with two buttons. The primary label depends on whether a
        // game is selected.
        if (isAccelerating(state))
            return new ButtonState(true, new RouteKey(state.gameSelection.isEmpty() ? "打开应用" : "启动游戏", ServiceCommand.OPEN_GAME, true),
                    new RouteKey("停止加速", ServiceCommand.STOP, true));
        if (state.state == ConnectionState.STOPPING)
            return new ButtonState(false, new RouteKey("正在停止…", ServiceCommand.NONE, false), null);
        if (state.connected)
            return new ButtonState(false, new RouteKey("取消连接", ServiceCommand.STOP, true), null);
        // Any phase other than IDLE that is not stopping, with connected false, offers cancel.
        if (state.state != ConnectionState.IDLE)
            return new ButtonState(false, new RouteKey("正在开始 · 取消", ServiceCommand.CANCEL, true), null);
        if (!state.loggedIn)
            return new ButtonState(false, new RouteKey("登录", ServiceCommand.LOGIN, true), null);
        // Only this idle, logged-in start button takes its enabled flag from canStart. Every
        // button above has a fixed flag.
        return new ButtonState(false, new RouteKey("开始加速", ServiceCommand.START, state.canStart), null);
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ButtonState) {
            ButtonState other = (ButtonState) o;
            // primary is compared directly, so it must be non-null. secondary goes through
            // Objects.equals because it is null outside the accelerating state.
            if (accelerating == other.accelerating && primary.equals(other.primary)
                    && Objects.equals(secondary, other.secondary)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses a 31-multiplier fold. For accelerating true this gives 1231 * 31 = 38161, then
        // (primary hash + 38161) * 31, plus 0 when secondary is null.
        int result = Boolean.hashCode(accelerating) * 31;
        result = (primary.hashCode() + result) * 31;
        return Objects.hashCode(secondary) + result;
    }

    // Record-style output: ClassName[a=..., b=..., c=...]
    @Override
    public final String toString() {
        // These values line up by index with the names a, b and c split below.
        Object[] values = new Object[] {accelerating, primary, secondary};
        String[] names;
        if ("a;b;c".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c".split(";");
        }
        StringBuilder builder = new StringBuilder();
        HashUtil.appendSimpleName(ButtonState.class, builder, "[");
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
