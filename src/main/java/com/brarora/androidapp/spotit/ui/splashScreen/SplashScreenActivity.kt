/*
 * Shows a splash screen that routes the user on launch: to onboarding if it has not been
 * completed, otherwise, after a 2 s delay, through anonymous Firebase sign-in to the view model's
 * permission check. The view model's isInitialized flag, which survives configuration changes,
 * keeps setup from repeating once the permission check has run. A connectivity listener registered
 * in onStart and removed in onStop shows an offline card when the connection drops and calls setup
 * again when it returns, which retries sign-in after a failure.
 */
package com.brarora.androidapp.spotit.ui.splashScreen

import android.annotation.SuppressLint
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.andrognito.flashbar.Flashbar
import com.andrognito.flashbar.anim.FlashAnim
import com.brarora.androidapp.spotit.R
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.storage.RequestCodes
import com.brarora.androidapp.spotit.ui.onboarding.OnboardingActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.zplesac.connectionbuddy.ConnectionBuddy
import com.zplesac.connectionbuddy.ConnectionBuddyConfiguration
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener
import com.zplesac.connectionbuddy.models.ConnectivityEvent
import kotlinx.android.synthetic.main.activity_splash_screen.*
import net.danlew.android.joda.JodaTimeAndroid

class SplashScreenActivity : AppCompatActivity() {

    /**
     * Obtained in onCreate before setup is first called, since setup reads its isInitialized flag.
     */
    lateinit var viewModel : SplashScreenViewModel

    val TAG = "SplashScreen"

    override fun onStart() {
        super.onStart()

        // Registered on each start; every change to connected calls setup, which does nothing once
        // the permission check has started.
        ConnectionBuddy.getInstance().registerForConnectivityEvents(this, object : ConnectivityChangeListener{
            override fun onConnectionChange(event: ConnectivityEvent) {
                // Any state other than connected (1) shows the offline card
                if (event.state.value != 1) {
                    cv_noInternet.visibility = View.VISIBLE
                    pb_loading.visibility = View.GONE
                    iv_loading.visibility = View.GONE
                } else {
                    cv_noInternet.visibility = View.GONE
                    setup()
                }
            }

        })

    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart.
        ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        viewModel = ViewModelProviders.of(this).get(SplashScreenViewModel::class.java)

        // Defaults to false, so a first launch with no stored flag goes to onboarding.
        val done = getSharedPreferences(RequestCodes.SHARED_PREFS_PATH, MODE_PRIVATE).getBoolean(RequestCodes.SHARED_PREFS_ONBOARDING_DONE_PATH, false)

        if (!done){
            Log.e(TAG, "Shared pref false")
            val intent = Intent(this, OnboardingActivity::class.java)
            // CLEAR_TASK with NEW_TASK makes onboarding the only activity in a fresh task, and
            // finish also ends this one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        } else {
            setup()
        }

        // This runs after either branch, including the one that has already called finish.
        val config = ConnectionBuddyConfiguration.Builder(this).build()
        ConnectionBuddy.getInstance().init(config)
    }

    private fun setup() {
        // isInitialized only becomes true inside checkPermissions, after sign-in, so a call made
        // while the delayed run is pending or after a failed sign-in still schedules a run.
        if (!viewModel.isInitialized){
            // Handler() posts to the looper of the calling thread; the body runs 2000 ms after the
            // post.
            Handler().postDelayed(object : Runnable {
                @SuppressLint("MissingPermission")
                override fun run() {

                    pb_loading.visibility = View.VISIBLE
                    iv_loading.visibility = View.VISIBLE

                    JodaTimeAndroid.init(this@SplashScreenActivity)

                    // A user kept from an earlier session skips sign-in and goes straight to the
                    // permission check.
                    GlobalFields.currentUser = FirebaseAuth.getInstance().currentUser
                    if (GlobalFields.currentUser == null) {
                        FirebaseAuth.getInstance().signInAnonymously()
                            .addOnCompleteListener(this@SplashScreenActivity, object : OnCompleteListener<AuthResult> {
                                override fun onComplete(task: Task<AuthResult>) {
                                    if (task.isSuccessful) {
                                        // Sign in success, update UI with the signed-in user's information
                                        GlobalFields.currentUser = FirebaseAuth.getInstance().currentUser
                                        // After a successful sign-in the current user is expected
                                        // to be set, which the !! relies on.
                                        Log.e("CurrentUser", GlobalFields.currentUser!!.uid)

                                        viewModel.checkPermissions()

                                    } else {

                                        // If sign in fails, display a message to the user.
                                        Log.e(TAG, "signInAnonymously:failure", task.exception)
                                        // On failure isInitialized stays false, so the next
                                        // connected event from the listener in onStart runs setup
                                        // and tries sign-in again. The bar stays for 5000 ms,
                                        // enters over 750 ms and leaves over 400 ms.
                                        Flashbar.Builder(this@SplashScreenActivity).apply {
                                            gravity(Flashbar.Gravity.TOP)
                                            title("No Connection")
                                            message("There seems to be a problem with the internet connection. Please try again later!")
                                            backgroundDrawable(R.drawable.no_internet_gradient)
                                            showIcon(0.8f, ImageView.ScaleType.CENTER_CROP)
                                            icon(R.drawable.ic_no_internet)
                                            iconColorFilterRes(R.color.white)
                                            duration(5000)
                                            enterAnimation(
                                                FlashAnim.with(this@SplashScreenActivity)
                                                    .animateBar()
                                                    .duration(750)
                                                    .alpha()
                                                    .overshoot()
                                            )
                                            exitAnimation(
                                                FlashAnim.with(this@SplashScreenActivity)
                                                    .animateBar()
                                                    .duration(400)
                                                    .accelerateDecelerate()
                                            )
                                        }.build().show()
                                    }
                                }
                            })
                    } else {
                        viewModel.checkPermissions()
                    }
                }
            }, 2000)
        }
    }

}
