/*
 * On click, hides one view with GONE and makes two others visible, without closing any panel.
 */
package app.drawing;

import android.view.View;

public final class ViewHideListener implements View.OnClickListener {
    public final View hideView;
    public final View showViewA;
    public final View showViewB;
    @Override
    public final void onClick(View view) {
        this.hideView.setVisibility(View.GONE);
        this.showViewA.setVisibility(View.VISIBLE);
        this.showViewB.setVisibility(View.VISIBLE);
    }

    /**
     * viewHide goes GONE; viewA and viewB become VISIBLE.
     */
    public ViewHideListener(View viewHide, View viewA, View viewB) {
        this.hideView = viewHide;
        this.showViewA = viewA;
        this.showViewB = viewB;
    }
}
