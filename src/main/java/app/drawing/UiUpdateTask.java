/*
 * Runnable for short UI-thread updates chosen by mode, with target cast to what that mode needs: a
 * progress dialog, the pen settings, or the update screen. value is the progress, the new pen
 * kind, or a PackageInstaller status code.
 */
package app.drawing;

/** Small UI-thread actions: dialog progress (mode 0), pen state update (mode 1), install result message (other modes). */
public final class UiUpdateTask implements Runnable {
	public final int mode;
	public final Object target;
	public final int value;

	public UiUpdateTask(Object target, int value, int mode) {
		this.mode = mode;
		this.target = target;
		this.value = value;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				android.app.ProgressDialog dialog = (android.app.ProgressDialog) this.target;
				dialog.setProgress(this.value);
				break;
			}
			case 1: {
				PenSettings settings = (PenSettings) this.target;
				// Picking a pen kind also switches to the pen tool (0).
				settings.tool = 0;
				settings.penKind = this.value;
				break;
			}
			default: {
				com.vellevo.update.android.UpdateActivity activity = (com.vellevo.update.android.UpdateActivity) this.target;
				int result = this.value;
				// Pending user action and success need no message.
				if (!activity.isFinishing() && result != android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION
						&& result != android.content.pm.PackageInstaller.STATUS_SUCCESS) {
					// Nothing is shown while the activity is finishing. Aborted installs and full
					// storage get their own messages, and every other failure gets the generic
					// one. Each message is picked in Arabic when the screen uses Arabic.
					activity.showError(result == android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED
							? (activity.isArabic
									? "التثبيت اتلغى."
									: "The install was cancelled.")
							: result == android.content.pm.PackageInstaller.STATUS_FAILURE_STORAGE
									? (activity.isArabic
											? "مافيش مساحة كفاية على الجهاز."
											: "Not enough storage on the device.")
									: (activity.isArabic
											? "التثبيت ما نجحش. جرب تاني، ولو المشكلة فضلت كلّم خدمة العملاء."
											: "The install failed. Try again; if it keeps failing, contact customer service."));
				}
				break;
			}
		}
	}
}
