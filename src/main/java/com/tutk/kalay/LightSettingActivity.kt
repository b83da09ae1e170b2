/*
 * Shows a camera's light setting (automatic, or manual with a brightness level) and lets the user
 * save a new one to the device. onCreate binds the camera matching the uid and uuid extras,
 * registers a listener on it and asks for the current setting. The camera's reply sets the
 * switches and the slider. Save sends the switch state and slider value and raises a shared flag.
 * Whichever comes first, the save response or a 20-second timer, clears that flag, so only one of
 * them dismisses the dialog and shows a toast.
 */
package com.tutk.kalay

import android.app.ActionBar
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import com.clarecontrols.clarevisionplustutk.R
import com.tutk.IOTC.Camera
import com.tutk.IOTC.camera.InterfaceCtrl
import com.tutk.kalay.camera.CameraDevice
import com.tutk.kalay.camera.ParsedFlag
import com.tutk.kalay.camera.ResponseFlags
import com.tutk.kalay.camera.getLightSetting
import com.tutk.kalay.camera.setLightSetting
import com.tutk.kalay.view.CustomSwitch
import com.tutk.kalay.view.LoadingDialog
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

class LightSettingActivity : Activity() {

    private lateinit var camera: CameraDevice
    private val loadingDialog: LoadingDialog by lazy { LoadingDialog() }
    /**
     * True from the moment a save request is sent until its response or its timeout claims it; the
     * atomic get-and-clear lets exactly one of those two paths report.
     */
    private val saving = AtomicBoolean(false)

    /**
     * View work is posted with runOnUiThread instead of being done directly in these callbacks.
     */
    private val cameraListener = object : InterfaceCtrl.SimpleIRegisterIOTCListener() {
        override fun receiveIOCtrlData(
            ioCamera: Camera,
            channel: Int,
            ioType: Int,
            data: ByteArray
        ) {
            super.receiveIOCtrlData(ioCamera, channel, ioType, data)

            when (ioType) {
                // Response to the save request
                805306422 -> {
                    if (isFinishing) return
                    // Drops responses when no save is pending, for example after the timeout
                    // already reported failure, so the user never gets two toasts.
                    if (!saving.getAndSet(false)) return

                    runOnUiThread {
                        loadingDialog.dismiss()
                        val resp = ParsedFlag.parse(data)
                        if (resp.enabled) {
                            Toast.makeText(applicationContext, "Saving succeed!", Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            Toast.makeText(applicationContext, "Saving failed!", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }

                // Current light setting reported by the camera
                805306424 -> {
                    // The reported value is passed on as the brightness percent, so it goes
                    // through the same range check and rounding as user input.
                    val response = ResponseFlags.parse(data)
                    if (isFinishing) return

                    runOnUiThread {
                        applyMode(response.active, response.value)
                        loadingDialog.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Keeps the two switches opposite: auto on means manual off and the brightness group hidden. A
     * null brightness leaves the slider unchanged. The save button is refreshed last because it
     * depends on both switch states.
     */
    private fun applyMode(autoMode: Boolean, brightnessPercent: Int? = null) {
        findViewById<CustomSwitch>(R.id.switch_auto).setCheckedAndNotify(autoMode, false)
        findViewById<CustomSwitch>(R.id.switch_manual).setCheckedAndNotify(autoMode.not(), false)
        setManualGroupVisible(autoMode.not())

        brightnessPercent?.let { setManualBrightness(it) }
        updateSaveButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionBar()
        setContentView(R.layout.activity_light_setting)

        setupListeners()
        setupSaveButton()

        bindCamera()
        // Does nothing if bindCamera could not find the device and already finished the activity.
        requestLightStatus()
    }

    override fun onDestroy() {
        // camera stays uninitialized when no matching device was found, so there is nothing to
        // unregister then.
        if (::camera.isInitialized) {
            camera.TK_unregisterIOTCListener(cameraListener)
        }
        super.onDestroy()
    }

    private fun bindCamera() {
        val uuid = intent.getStringExtra("dev_uuid")
        val uid = intent.getStringExtra("dev_uid")
        // Both ids must match, ignoring case. A missing extra only matches a device whose id is
        // also null.
        val device = InitCamActivity.cameraList.firstOrNull {
            uuid.equals(it.getUuid(), true) && uid.equals(it.getUid(), true)
        }

        if (device == null) {
            Toast.makeText(applicationContext, "Camera lost!", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        camera = device
        camera.TK_registerIOTCListener(cameraListener)
    }

    private fun setupActionBar() {
        actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        actionBar?.setCustomView(R.layout.titlebar)
        findViewById<TextView>(R.id.bar_text)
            .setText(getString(R.string.light_setting_title))
    }

    private fun setupListeners() {
        findViewById<CustomSwitch>(R.id.switch_auto).setOnClickListener {
            disableSwitchesTemporarily()
        }
        // Turning auto off through this switch selects manual mode and keeps the current slider
        // position.
        findViewById<CustomSwitch>(R.id.switch_auto).setOnCheckedChangeListener { _, isOn ->
            applyMode(isOn)
        }
        findViewById<CustomSwitch>(R.id.switch_manual).setOnClickListener {
            disableSwitchesTemporarily()
        }
        // Passes the current slider progress so manual mode shows it again, snapped to a multiple
        // of 10.
        findViewById<CustomSwitch>(R.id.switch_manual).setOnCheckedChangeListener { _, isOn ->
            val brightnessPercent = findViewById<SeekBar>(R.id.seek_bar_manual_brightness).progress
            applyMode(isOn.not(), brightnessPercent)
        }

        findViewById<SeekBar>(R.id.seek_bar_manual_brightness).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Programmatic progress changes, such as the one in setManualBrightness,
                    // arrive with fromUser false, so they are not snapped a second time.
                    if (fromUser) {
                        setManualBrightness(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            }
        )
    }

    private fun setupSaveButton() {
        updateSaveButton()
        findViewById<Button>(R.id.btn_save).setupDebouncedClick {
            loadingDialog.show(this)

            // Reports a timeout only if the response has not already cleared the flag.
            it.postDelayed({
                if (saving.compareAndSet(true, false)) {
                    loadingDialog.dismiss()
                    Toast.makeText(applicationContext, "Saving failed! response timeout.", Toast.LENGTH_SHORT)
                        .show()
                }
            }, 20_000)

            // Set just before the request goes out, so a response that arrives later finds a
            // pending save.
            saving.set(true)
            camera.setLightSetting(
                channelId = 0,
                autoMode = findViewById<CustomSwitch>(R.id.switch_auto).isChecked,
                level = findViewById<SeekBar>(R.id.seek_bar_manual_brightness).progress
            )
        }

    }

    private fun setManualBrightness(level: Int) {
        // Values outside 0..100 are ignored. Otherwise the value is rounded to the nearest step of
        // 10: 47 gives 4.7, which rounds to 5, so 50; 44 gives 40.
        if (level in 0..100) {
            val step = 10
            val newProgress = (level / step.toFloat()).roundToInt() * step

            findViewById<SeekBar>(R.id.seek_bar_manual_brightness).progress = newProgress
            findViewById<TextView>(R.id.tv_manual_brightness_value)
                .text = newProgress.toString()
        }
    }

    private fun setManualGroupVisible(visible: Boolean) {
        findViewById<Group>(R.id.group_manual_brightness).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Disables the clicked view for 300 ms, and the switches as well, so quick repeated taps do
     * not send several requests.
     */
    private fun View.setupDebouncedClick(block: (View) -> Unit) {
        setOnClickListener {
            disableSwitchesTemporarily()
            it.isEnabled = false
            block(it)
            it.postDelayed({ it.isEnabled = true }, 300)
        }
    }

    /**
     * Save is only possible when one of the two modes is selected. A disabled button is drawn at
     * half opacity.
     */
    private fun updateSaveButton() {
        findViewById<Button>(R.id.btn_save).isEnabled =
            findViewById<CustomSwitch>(R.id.switch_auto).isChecked ||
                    findViewById<CustomSwitch>(R.id.switch_manual).isChecked

        findViewById<Button>(R.id.btn_save).alpha =
            if (findViewById<Button>(R.id.btn_save).isEnabled) 1f else 0.5f
    }

    /**
     * Each switch turns itself back on after 300 ms. The delayed lookups use safe calls because
     * they run after a delay.
     */
    private fun disableSwitchesTemporarily() {
        findViewById<CustomSwitch>(R.id.switch_auto).isEnabled = false
        findViewById<CustomSwitch>(R.id.switch_auto).postDelayed({
            findViewById<CustomSwitch>(R.id.switch_auto)?.isEnabled = true
        }, 300)
        findViewById<CustomSwitch>(R.id.switch_manual).isEnabled = false
        findViewById<CustomSwitch>(R.id.switch_manual).postDelayed({
            findViewById<CustomSwitch>(R.id.switch_manual)?.isEnabled = true
        }, 300)
    }

    private fun requestLightStatus() {
        // No camera is bound when bindCamera() could not find it and finished the activity
        if (!::camera.isInitialized) return
        camera.getLightSetting(channelId = 0)
    }

    companion object {
        /**
         * Stores the ids under the keys that bindCamera reads back.
         */
        fun createIntent(context: Context, uid: String, uuid: String): Intent {
            return Intent(context, LightSettingActivity::class.java).apply {
                putExtra("dev_uid", uid)
                putExtra("dev_uuid", uuid)
            }
        }
    }
}
