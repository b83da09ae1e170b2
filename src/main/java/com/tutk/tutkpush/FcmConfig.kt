package com.tutk.tutkpush

/**
 * How FCM notifications look: the small icon (drawable id), its color (color id), and whether each
 * notification gets its own id instead of replacing the last one.
 */
class FcmConfig(val icon: Int, val color: Int, val isMultipleNotify: Boolean)
