/*
 * Completion callback for a detail load on an AppSelectCard, receiving the loaded SessionParams
 * and an error string, then re-rendering the card.
 */
package app.ui;

import com.lanroren.android.SessionParams;

import java.util.function.BiConsumer;

public final class ResultConsumer  implements BiConsumer {
	public final AppSelectCard owner;
	public final SessionParams target;

	public ResultConsumer (AppSelectCard appSelectCard, SessionParams appSession) {
		this.owner = appSelectCard;
		this.target = appSession;
	}

	@Override public final void accept(Object obj, Object obj2) {
		AppSelectCard appSelectCard = this.owner;
		SessionParams appSession = this.target;
		SessionParams sessionParams = (SessionParams)obj;
		String str = (String)obj2;
		// A detached card ignores the result entirely.
		if (!appSelectCard.detached) {
			appSelectCard.loading = false;
			// Identity check: the result and error are stored only if the selection made when the
			// request started is still the selected one, though loading is cleared and the card
			// re-rendered either way.
			if (appSelectCard.selected == appSession) {
				appSelectCard.pendingSelection = sessionParams;
				appSelectCard.detailError = str;
			}
			appSelectCard.onAttach(appSelectCard.service.currentState);
		}
	}
}
