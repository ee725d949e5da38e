/*
 * Lets the user take a photo with a camera view, type a description and pass both to the view
 * model to post a spot. The captured bitmap is kept in MakeSpotViewModel, so it survives
 * configuration changes and is put back into the preview in onCreate. Starting and stopping the
 * camera depends on the first-spot flag in shared preferences. Until FirstSpotActivity sets that
 * flag, onCreate opens that screen on top of this one. Capturing hides the camera and its button,
 * decodes the JPEG into a bitmap and then shows the review layout; newPicture switches back.
 */
package com.brarora.androidapp.spotit.ui.makeSpot

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.andrognito.flashbar.Flashbar
import com.andrognito.flashbar.anim.FlashAnim
import com.autofit.et.lib.AutoFitEditText
import com.brarora.androidapp.spotit.R
import com.brarora.androidapp.spotit.storage.RequestCodes
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraUtils
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.SessionType

class MakeSpotActivity : AppCompatActivity() {

    //============================ LATE INIT VARS =============================
    lateinit var viewModel: MakeSpotViewModel

    //=============================== OVERRIDE ================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_make_spot)

        findViewById<CameraView>(R.id.camera).sessionType = SessionType.PICTURE

        // Until the flag is set, the intro screen opens on top of this one. When it closes,
        // onResume here runs again, sees the flag and starts the camera.
        if (!getSharedPreferences(RequestCodes.SHARED_PREFS_PATH, Context.MODE_PRIVATE).getBoolean(RequestCodes.SHARED_PREFS_FIRST_SPOT_DONE_PATH, false)) {
            startActivity(Intent(this, FirstSpotActivity::class.java))
        }

        // This returns the same view model instance across configuration changes, so a photo
        // captured earlier is still in viewModel.photo below.
        viewModel = ViewModelProviders.of(this).get(MakeSpotViewModel::class.java)

        setupListeners()

        if (viewModel.photo != null) {
            findViewById<ImageView>(R.id.iv_photo).setImageDrawable(BitmapDrawable(resources, viewModel.photo))
        }
    }

    override fun onResume() {
        super.onResume()

        // The check uses the same flag as onCreate, so the camera stays closed while the intro
        // screen covers this one on first use.
        if (getSharedPreferences(RequestCodes.SHARED_PREFS_PATH, Context.MODE_PRIVATE).getBoolean(RequestCodes.SHARED_PREFS_FIRST_SPOT_DONE_PATH, false)) {
            findViewById<CameraView>(R.id.camera).start()
        }
    }

    override fun onPause() {
        super.onPause()

        // This mirrors onResume, so stop is only called under the same condition that allowed
        // start.
        if (getSharedPreferences(RequestCodes.SHARED_PREFS_PATH, Context.MODE_PRIVATE).getBoolean(RequestCodes.SHARED_PREFS_FIRST_SPOT_DONE_PATH, false)) {
            findViewById<CameraView>(R.id.camera).stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the camera whether or not it was ever started.
        findViewById<CameraView>(R.id.camera).destroy()
    }

    //============================= PRIVATE METHODS ===========================
    private fun setupListeners() {
        // This fires after capturePicture in photo(). The capture button and camera are hidden
        // first, so they cannot be used while the JPEG is being decoded.
        findViewById<CameraView>(R.id.camera).addCameraListener(object : CameraListener() {
            override fun onPictureTaken(jpeg: ByteArray?) {
                super.onPictureTaken(jpeg)

                findViewById<ProgressBar>(R.id.pb_loading).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.fab_capture).visibility = View.GONE
                findViewById<CameraView>(R.id.camera).visibility = View.GONE

                // The bitmap arrives through this callback, which swaps the spinner for the review
                // layout and stores the bitmap where spotIt checks for it.
                CameraUtils.decodeBitmap(jpeg, object : CameraUtils.BitmapCallback {
                    override fun onBitmapReady(bitmap: Bitmap?) {
                        findViewById<ProgressBar>(R.id.pb_loading).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.cl_takePicture).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.iv_photo).setImageDrawable(BitmapDrawable(resources, bitmap))
                        viewModel.photo = bitmap
                    }
                })
            }
        })

        findViewById<AutoFitEditText>(R.id.et_description).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length against 240; for example, a 12-character description
                // shows 12/240.
                findViewById<TextView>(R.id.tv_characterCount).text = "${s.toString().length}/240"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    //================================ PUBLIC METHODS =========================
    fun newPicture(view: View) {
        // Reverses the capture flow. viewModel.photo keeps the previous bitmap until the next
        // capture replaces it.
        findViewById<ConstraintLayout>(R.id.cl_takePicture).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fab_capture).visibility = View.VISIBLE
        findViewById<CameraView>(R.id.camera).visibility = View.VISIBLE
    }

    fun photo(view: View) {
        // The result is handled by the onPictureTaken listener registered in setupListeners.
        findViewById<CameraView>(R.id.camera).capturePicture()
    }

    fun close(view: View) {
        finish()
    }

    fun spotIt(view: View) {
        // A spot needs a photo. Without one, a warning bar shows at the bottom for 5000 ms and the
        // screen stays open.
        if (viewModel.photo == null) {
            val flashbar = Flashbar.Builder(this)
                .gravity(Flashbar.Gravity.BOTTOM).title("Oops").message("You have to take a picture before posting a spot!")
                .backgroundDrawable(R.drawable.warning_gradient).showIcon(.8f, ImageView.ScaleType.CENTER_CROP).icon(R.drawable.ic_warning)
                .iconColorFilterRes(R.color.white).duration(5000)
                .enterAnimation(FlashAnim.with(this)
                    .animateBar().duration(750).alpha().overshoot())
                .exitAnimation(FlashAnim.with(this)
                    .animateBar().duration(400).accelerateDecelerate()).build()

            flashbar.show()
        } else {
            // Only the description is passed here; the photo is already held by the view model.
            viewModel.spotIt(findViewById<AutoFitEditText>(R.id.et_description).text.toString())
            finish()
        }
    }

}
