package app.ui;

import android.widget.LinearLayout;

import com.lanroren.android.TunnelState2;

//底部弹框通用接口
public interface SheetHost {
    /**
     * Both hooks default to no-op; only getLayout must be supplied. onAttach receives the current
     * tunnel state.
     */
    default void onAttach(TunnelState2 state) {}
    default void onDetach() {}
    LinearLayout getLayout();
}
