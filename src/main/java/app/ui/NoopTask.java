/*
 * Runnable whose run does nothing in either mode; the panel passed to the constructor is not
 * stored.
 */
package app.ui;

public final class NoopTask implements Runnable {
	public final int mode;

	public NoopTask() {
		this.mode = 1;
	}

	public NoopTask(AppListPanel panel) {
		this.mode = 0;
	}

	@Override // java.lang.Runnable
	public final void run() {
		switch (this.mode) {
			case 0:
				break;
			default:
				break;
		}
	}

	private void reset() {
	}
}
