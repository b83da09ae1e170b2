/*
 * Single-tap callback; DewarpView delivers it through its main Handler.
 */
package com.tutk.kalay.dewarp;

public interface ClickListener {
    public void OnClick();
}
