package com.tutk.kalay.view.roundmenu;

public interface OnMenuClickListener {
    /**
     * @param index the sector tapped: 0 up, 1 right, 2 down, 3 left
     */
    void onMenuClick(int index);
}
