/*
 * Runs the onboarding flow: it shows a three-page sliding tutorial and then prepares the app to
 * start. The tutorial's skip listener and the public start(View) both lead to the private start().
 * That method marks onboarding as done in shared preferences and swaps the start button for a
 * progress bar. It then makes sure GlobalFields.currentUser holds a Firebase user, signing in
 * anonymously if needed, and passes control to the view model's checkPermissions.
 */
package com.brarora.androidapp.spotit.ui.onboarding

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.andrognito.flashbar.Flashbar
import com.andrognito.flashbar.anim.FlashAnim
import com.cleveroad.slidingtutorial.Direction
import com.cleveroad.slidingtutorial.PageOptions
import com.cleveroad.slidingtutorial.TransformItem
import com.cleveroad.slidingtutorial.TutorialPageOptionsProvider
import com.cleveroad.slidingtutorial.TutorialSupportFragment
import com.brarora.androidapp.spotit.R
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.storage.RequestCodes
import com.brarora.androidapp.spotit.ui.splashScreen.SplashScreenViewModel
import com.google.firebase.auth.FirebaseAuth
import net.danlew.android.joda.JodaTimeAndroid

class OnboardingActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. Both start paths come from user clicks, which happen after onCreate,
     * so the lateinit value is always set by the time start() reads it.
     */
    private lateinit var viewModel: SplashScreenViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // get the viewModel
        viewModel = ViewModelProviders.of(this).get(SplashScreenViewModel::class.java)

        // Read once here and captured by the skip listener's closure, which writes the onboarding
        // flag through it.
        val prefs = getSharedPreferences(
                RequestCodes.SHARED_PREFS_PATH, Context.MODE_PRIVATE)


        // Holds one background color per tutorial page, so there are three colors for the three
        // pages set below.
        val pageColors = intArrayOf(
                ContextCompat.getColor(this, R.color.onboarding_1),
                ContextCompat.getColor(this, R.color.onboarding_2),
                ContextCompat.getColor(this, R.color.onboarding_3)
        )
        // Auto-remove takes the tutorial fragment away when it finishes. With infinite scroll
        // turned off, swiping stops at the last of the three pages.
        val fragment = TutorialSupportFragment.newInstance(TutorialSupportFragment.newTutorialOptionsBuilder(this)
                .setUseAutoRemoveTutorialFragment(true)
                .setUseInfiniteScroll(false)
                .setPagesColors(pageColors)
                .setPagesCount(3)
                .setOnSkipClickListener(object : View.OnClickListener{
                    // Skipping writes the onboarding flag here, and start() writes the same flag
                    // again, so skip and the start button end in the same state.
                    override fun onClick(view: View?) {
                        prefs.edit().putBoolean(RequestCodes.SHARED_PREFS_ONBOARDING_DONE_PATH, true).apply()
                        start()
                    }
                })
                .setTutorialPageProvider(object : TutorialPageOptionsProvider{
                    // These two fields live on the provider object, so each provide call
                    // overwrites them. For a position other than 0–2, the when matches nothing:
                    // the previous page's values are reused, or on a first call tutorialItems is
                    // still null and the !! below throws.
                    var pageLayoutResId = 0
                    var tutorialItems: Array<TransformItem>? = null

                    // Each TransformItem pairs a view id in that page's layout with a direction
                    // and a factor. The library uses these to move the view as the page is swiped.
                    // For example, on page 1, iv_2 has 0.8f and iv_4 has 0.2f, so iv_2 moves four
                    // times as far as iv_4.
                    override fun provide(position: Int): PageOptions {
                        when (position) {
                            0 -> {
                                pageLayoutResId = R.layout.onboarding_1
                                tutorialItems = arrayOf(
                                        TransformItem.create(R.id.iv_2, Direction.LEFT_TO_RIGHT, 0.3f),
                                        TransformItem.create(R.id.tv_t, Direction.LEFT_TO_RIGHT, 0.4f),
                                        TransformItem.create(R.id.tv_s, Direction.LEFT_TO_RIGHT, 0.2f)
                                )
                            }
                            1 -> {
                                pageLayoutResId = R.layout.onboarding_2
                                tutorialItems = arrayOf(
                                        TransformItem.create(R.id.iv_0, Direction.RIGHT_TO_LEFT, 0.2f),
                                        TransformItem.create(R.id.iv_1, Direction.RIGHT_TO_LEFT, 0.2f),
                                        TransformItem.create(R.id.iv_2, Direction.LEFT_TO_RIGHT, 0.8f),
                                        TransformItem.create(R.id.iv_3, Direction.LEFT_TO_RIGHT, 0.6f),
                                        TransformItem.create(R.id.iv_4, Direction.LEFT_TO_RIGHT, 0.2f),
                                        TransformItem.create(R.id.tv_t, Direction.LEFT_TO_RIGHT, 0.4f),
                                        TransformItem.create(R.id.tv_s, Direction.LEFT_TO_RIGHT, 0.2f)
                                )
                            }
                            2 -> {
                                pageLayoutResId = R.layout.onboarding_3
                                tutorialItems = arrayOf(
                                        TransformItem.create(R.id.iv_1, Direction.RIGHT_TO_LEFT, 0.2f),
                                        TransformItem.create(R.id.iv_2, Direction.LEFT_TO_RIGHT, 0.8f),
                                        TransformItem.create(R.id.iv_3, Direction.LEFT_TO_RIGHT, 0.6f),
                                        TransformItem.create(R.id.iv_4, Direction.LEFT_TO_RIGHT, 0.2f),
                                        TransformItem.create(R.id.tv_t, Direction.LEFT_TO_RIGHT, 0.4f),
                                        TransformItem.create(R.id.tv_s, Direction.LEFT_TO_RIGHT, 0.2f)
                                )
                            }
                        }

                        // The spread operator passes the array as the varargs list of transform
                        // items.
                        return PageOptions.create(pageLayoutResId, position, *tutorialItems!!)
                    }

                })
                .build())
        // Puts the tutorial in the fl_host container and adds the transaction to the back stack.
        supportFragmentManager.beginTransaction().add(R.id.fl_host, fragment).addToBackStack(null).commit()
    }

   /**
    * This signature matches what Android expects for a layout onClick handler. The View argument
    * is ignored.
    */
   fun start(view: View) {
       start()
   }

    private fun start() {
        // set onboarding_done to true
        getSharedPreferences(RequestCodes.SHARED_PREFS_PATH,
                Context.MODE_PRIVATE).edit().putBoolean(RequestCodes.SHARED_PREFS_ONBOARDING_DONE_PATH, true).apply()

        // INVISIBLE rather than GONE keeps the button's space in the layout, so the progress bar
        // appears without the rest of the layout shifting.
        findViewById<ProgressBar>(R.id.pb_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.bt_start).visibility = View.INVISIBLE

        // Initialize our (the Joda time) library
        JodaTimeAndroid.init(this)

        // FirebaseAuth returns null here when no user is signed in on this device, which leads to
        // the anonymous sign-in branch.
        GlobalFields.currentUser = FirebaseAuth.getInstance().currentUser

        // if user is null we sign in anonymously
        if(GlobalFields.currentUser == null)
        {
            // Sign-in runs asynchronously. The listener is tied to this activity, so the callback
            // is dropped if the activity stops first.
            FirebaseAuth.getInstance().signInAnonymously()
                    .addOnCompleteListener(this) { task ->
                        if (task.isSuccessful) {
                            // The user is read again after a successful sign-in so the shared
                            // field holds the new anonymous user before permissions are checked.
                            GlobalFields.currentUser = FirebaseAuth.getInstance().currentUser
                            Log.e("CurrentUser", GlobalFields.currentUser!!.uid)
                            viewModel.checkPermissions()
                        } else {
                            // Sign in failed, display a message and update the UI
                            Log.e("ONBOARDING", "signInAnonymously:failure", task.exception)

                            // Any failed sign-in shows this banner at the top for 5000 ms. Its
                            // text tells the user to go online, whatever the actual cause of the
                            // failure was.
                            Flashbar.Builder(this@OnboardingActivity)
                                    .gravity(Flashbar.Gravity.TOP)
                                    .title("Oops")
                                    .message("It seems that you're offline. Please connect to the internet and try again")
                                    .backgroundDrawable(R.drawable.no_internet_gradient)
                                    .showIcon(0.8f, ImageView.ScaleType.CENTER_CROP)
                                    .icon(drawableResId = R.drawable.ic_no_internet)
                                    .iconColorFilterRes(R.color.white)
                                    .duration(5000)
                                    .enterAnimation(FlashAnim.with(this@OnboardingActivity)
                                            .animateBar()
                                            .duration(750)
                                            .alpha()
                                            .overshoot())
                                    .exitAnimation(FlashAnim.with(this@OnboardingActivity)
                                            .animateBar()
                                            .duration(400)
                                            .accelerateDecelerate())
                                    .build().show()
                        }
                    }
        }
        else
        {
            // An existing user needs no sign-in, so control goes straight to the permission check.
            viewModel.checkPermissions()
        }
    }
}
