/*
 * On click, closes the activity's open panel, hides two views with GONE and makes a third visible.
 */
package app.drawing;

import android.view.View;

import com.vellevo.pdf.MainActivity;

public final class ViewSwitchListener implements View.OnClickListener {
    public final View hideViewA;
    public final View hideViewB;
    public final View showView;
    public final MainActivity activity;
    @Override
    public final void onClick(View view) {
        this.activity.closePanel();
        this.hideViewA.setVisibility(View.GONE);
        this.hideViewB.setVisibility(View.GONE);
        this.showView.setVisibility(View.VISIBLE);
    }

    /**
     * viewA and viewB are the views hidden on click; viewShow is the one shown.
     */
    public ViewSwitchListener(MainActivity mainActivity, View viewA, View viewB,
            View viewShow) {
        this.activity = mainActivity;
        this.hideViewA = viewA;
        this.hideViewB = viewB;
        this.showView = viewShow;
    }
}
