package com.tutk.kalay.view.roundmenu;

public interface OnMenuLongClickListener {
    /**
     * A sector is held down: 0 up, 1 right, 2 down, 3 left.
     */
    void onMenuLongClick(int index);

    /**
     * The finger that held a sector is lifted.
     */
    void onMenuLongClickEnd();
}
