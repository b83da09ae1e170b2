/*
 * Abstract base for dialog button click handlers; it declares no members of its own.
 */
package com.tutk.kalay;

import android.content.DialogInterface;

abstract class ConfirmDialogListener implements DialogInterface.OnClickListener {

}
