/*
 * Content contract for the bottom sheet: a layout plus optional attach and detach hooks.
 */
package app.ui;

import android.widget.LinearLayout;

import com.lanroren.android.StatusSnapshot;

//底部弹框通用接口
public interface SheetHost {
    default void onAttach(StatusSnapshot state) {}
    default void onDetach() {}
    LinearLayout getLayout();
}
