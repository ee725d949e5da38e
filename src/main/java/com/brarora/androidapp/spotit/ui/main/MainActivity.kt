/*
 * Shows spots from the Firebase "spots" node as clustered markers on a Google map, and reports the
 * progress of posting a spot through a loading toast and an offline banner. onCreate sets up the
 * toast, subscribes an observer to the global event bus and requests the map. onMapReady then
 * builds the cluster manager, wires the map listeners, centres the camera on the stored location
 * and attaches a child listener that keeps the cluster items in step with the database. While the
 * activity is started it listens for connectivity changes and, on connection, starts a re-upload
 * service for each spot saved locally. A clicked cluster item stores its spot in GlobalFields, and
 * a clicked info window stores its marker in MainViewModel before opening the details screen.
 */
package com.brarora.androidapp.spotit.ui.main

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView

import com.andrognito.flashbar.Flashbar
import com.andrognito.flashbar.anim.FlashAnim
import com.brarora.androidapp.spotit.R
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.model.internalData.SpotClusterItem
import com.brarora.androidapp.spotit.pattern.Event
import com.brarora.androidapp.spotit.pattern.EventObserver
import com.brarora.androidapp.spotit.storage.Constants
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.storage.RequestCodes
import com.brarora.androidapp.spotit.ui.details.DetailsActivity
import com.brarora.androidapp.spotit.ui.makeSpot.MakeSpotActivity
import com.brarora.androidapp.spotit.ui.makeSpot.ReuploadSpotService
import com.brarora.androidapp.spotit.ui.misc.MyInfoWindowAdapter
import com.brarora.androidapp.spotit.util.MiscUtils
import com.brarora.androidapp.fooddiary.repository.SpotRepository
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.maps.android.MarkerManager
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.zplesac.connectionbuddy.ConnectionBuddy
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener
import com.zplesac.connectionbuddy.models.ConnectivityEvent

import net.steamcrafted.loadtoast.LoadToast

import org.jetbrains.anko.doAsync

class MainActivity : AppCompatActivity(), OnMapReadyCallback,
        ClusterManager.OnClusterItemClickListener<SpotClusterItem> {

    companion object {
        /**
         * Key of the database child that holds the spot records; the same path is used to attach
         * the listener in onMapReady and to remove it in onDestroy.
         */
        const val SPOTS_TABLE = "spots"
    }

    //Bindings
    private lateinit var mapFragment: MapFragment

    /**
     * Created in onCreate and driven by bus events: shown on SPOT_PUBLISHED, marked successful on
     * SPOT_SUCCESS, and hidden on SPOT_SAVE_FOR_REPUBLISH or on a non-connected connectivity
     * event.
     */
    private lateinit var loadToast: LoadToast

    //Variables
    private lateinit var viewModel: MainViewModel

    //Data Hooks
    private val databaseReference: DatabaseReference = FirebaseDatabase.getInstance().reference

    // Kept to be released in onDestroy.
    private lateinit var eventObserver: EventObserver
    /**
     * Stays null until onMapReady attaches the listener, so onDestroy removes it only if the map
     * became ready.
     */
    private var spotsListener: ChildEventListener? = null

    override fun onStart() {
        super.onStart()

        val context: Context = this

        // Registration is tied to the started state; onStop unregisters the same activity, so no
        // connectivity callbacks arrive while it is stopped.
        ConnectionBuddy.getInstance().registerForConnectivityEvents(this, object : ConnectivityChangeListener {
            override fun onConnectionChange(event: ConnectivityEvent?) {
                // The event is force-unwrapped, so a null event throws here; only a state value of
                // 1 triggers re-uploads, and every other value falls through to hiding the toast.
                when (event!!.state.value) {
                    // Connected: re-upload the spots saved while offline
                    1 -> {

                        // The repository read runs off the main thread, and one
                        // ReuploadSpotService start is issued per stored spot, each carrying only
                        // that spot's uuid.
                        this@MainActivity.doAsync {
                            Log.e("ONLINE", "yus")
                            val spots = SpotRepository(context).getAllSpotItemsList()

                            for (spot in spots) {
                                val intent = Intent(context, ReuploadSpotService::class.java)
                                intent.putExtra(RequestCodes.INTENT_DATA, spot.uuid)
                                startService(intent)
                            }
                        }
                    }

                    else -> {
                        // Any exception from hiding the toast is swallowed, so a connectivity
                        // change cannot crash the activity here.
                        try {
                            loadToast.hide()
                        } catch (e: Exception) {
                        }
                    }
                }
            }

        })
    }

    override fun onStop() {
        super.onStop()

        ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the subscribe in onCreate so the bus no longer calls back into a destroyed
        // activity and its toast.
        GlobalFields.eventBus.unsubscribe(eventObserver)
        // Detaches the Firebase listener so later database changes no longer touch the cluster
        // manager of a destroyed map.
        spotsListener?.let { databaseReference.child(SPOTS_TABLE).removeEventListener(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The ViewModel outlives configuration changes, so lastMarker survives a rotation.
        viewModel = ViewModelProviders.of(this)[MainViewModel::class.java]

        val context = this

        loadToast = LoadToast(context)
        loadToast.setText("Posting Spot...")

        //Move toast to appear just below action bar, no matter it's height
        val tv = TypedValue()
        if (theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
            // Offsets the toast by the action bar height plus 16dp; for example, an actionBarSize
            // of 56dp on a 2x-density screen gives 112px + 32px = 144px. If the attribute does not
            // resolve, no offset is applied.
            loadToast.setTranslationY(TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics) + MiscUtils.dpToPx(16f, context).toInt())
        }

        eventObserver = object : EventObserver() {
            override fun onReceive(event: Event) {

                // Any event other than these three is ignored.
                when (event) {
                    Event.SPOT_PUBLISHED -> {
                        loadToast.show()
                    }

                    Event.SPOT_SUCCESS -> {
                        loadToast.success()
                    }

                    // A post that was saved for later because there was no connection replaces the
                    // loading toast with a five-second top banner.
                    Event.SPOT_SAVE_FOR_REPUBLISH -> {
                        loadToast.hide()

                        Flashbar.Builder(this@MainActivity)
                                .gravity(Flashbar.Gravity.TOP)
                                .title("No Connection")
                                .message("You're offline, but we'll post this when you're back online!")
                                .backgroundDrawable(R.drawable.no_internet_gradient)
                                .showIcon(0.8f, ImageView.ScaleType.CENTER_CROP)
                                .icon(R.drawable.ic_no_internet)
                                .iconColorFilterRes(R.color.white)
                                .duration(5000)
                                .enterAnimation(FlashAnim.with(this@MainActivity)
                                        .animateBar()
                                        .duration(750)
                                        .alpha()
                                        .overshoot())
                                .exitAnimation(FlashAnim.with(this@MainActivity)
                                        .animateBar()
                                        .duration(400)
                                        .accelerateDecelerate())
                                .build()
                                .show()
                    }
                }
            }
        }

        // Subscribed once per creation; onDestroy unsubscribes this same observer instance.
        GlobalFields.eventBus.subscribe(eventObserver)

        //Bindings
        mapFragment = fragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        // Map setup is deferred to onMapReady, which is called once the map is available.
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        val context = this

        // The override only calls super, so marker clicks behave as in a plain MarkerManager.
        val markerManager = object : MarkerManager(map) {
            override fun onMarkerClick(marker: Marker?): Boolean {
                return super.onMarkerClick(marker)
            }

        }

        // initialize the ClusterManager
        val clusterManager = ClusterManager<SpotClusterItem>(context, map, markerManager)

        // Saves the clicked marker so a later onChildChanged for the selected spot can reopen its
        // info window with fresh data.
        map.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(marker: Marker?) {
                viewModel.lastMarker = marker

                val intent = Intent(this@MainActivity, DetailsActivity::class.java)
                startActivity(intent)
            }
        })

        // Each single spot marker takes its icon from its own SpotClusterItem instead of the
        // renderer's default.
        clusterManager.renderer = object : DefaultClusterRenderer<SpotClusterItem>(context, map, clusterManager) {
            override fun onBeforeClusterItemRendered(item: SpotClusterItem, markerOptions: MarkerOptions) {
                super.onBeforeClusterItemRendered(item, markerOptions)

                markerOptions.icon(item.getIcon(this@MainActivity))
            }
        }
        // Returning true consumes the click, so tapping a cluster does nothing further.
        clusterManager.renderer.setOnClusterClickListener {
            true
        }
        // Marker clicks go to the cluster manager, which dispatches item clicks to
        // onClusterItemClick; on camera idle it re-clusters for the new zoom.
        clusterManager.setOnClusterItemClickListener(this)
        map.setOnMarkerClickListener(clusterManager)
        map.setOnCameraIdleListener(clusterManager)

        // add the custom InfoWindowAdapter
        val infoWindowAdapter = MyInfoWindowAdapter(this)
        map.setInfoWindowAdapter(infoWindowAdapter)

        // GlobalFields.location must already be set when the map becomes ready, otherwise the
        // force-unwrap throws.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(GlobalFields.location!!.latitude, GlobalFields.location!!.longitude), Constants.INITIAL_ZOOM))

        // Each new live location recentres the map at the initial zoom, even if the user has
        // panned away.
        GlobalFields.liveLocation.observe(this, Observer {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it!!.latitude, it.longitude), Constants.INITIAL_ZOOM))
        })

        // Firebase calls onChildAdded once for each existing child and then for each new one, so
        // this single listener both loads the map and keeps it up to date.
        spotsListener = databaseReference.child(SPOTS_TABLE).addChildEventListener(object : ChildEventListener {
            override fun onCancelled(error: DatabaseError) {}

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                try {
                    // A null or unmappable child throws into the catch below, which logs its key
                    // and skips it.
                    val spot = snapshot.getValue(Spot::class.java)!!

                    // Hidden spots are never added, so they stay off the map.
                    if (!spot.hidden) {
                        clusterManager.addItem(SpotClusterItem(spot))
                        clusterManager.cluster()
                    }

                } catch (e: Exception) {
                    //One of your children has diverged from the others!
                    Log.e("Invalid Spot! Key: ", snapshot.key)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                try {
                    val spot = snapshot.getValue(Spot::class.java)!!

                    // Both the removal and the contains check build a fresh SpotClusterItem, so
                    // they find the existing item only through SpotClusterItem's equality.
                    if (spot.hidden) {
                        clusterManager.removeItem(SpotClusterItem(spot))
                        clusterManager.cluster()
                    } else {
                        if (!clusterManager.algorithm.items.contains(SpotClusterItem(spot))) {
                            clusterManager.addItem(SpotClusterItem(spot))
                            clusterManager.cluster()
                        }

                        // Finds the stored item whose spot equals the changed one and swaps in the
                        // new instance; if that spot is the selected one, the selection is updated
                        // too and the last marker's info window is reopened so it shows the new
                        // data.
                        for (spotItem: SpotClusterItem in clusterManager.algorithm.items) {
                            if (spotItem.spot == spot) {
                                spotItem.spot = spot

                                if (GlobalFields.selectedSpot == spot) {
                                    GlobalFields.selectedSpot = spot

                                    viewModel.lastMarker?.showInfoWindow()
                                }

                                break
                            }
                        }
                    }

                } catch (e: Exception) {
                    //One of your children has diverged from the others!
                    Log.e("Invalid Spot! Key: ", snapshot.key)
                }
            }

            // Removal happens whether or not the spot was hidden; removing an item that is not
            // present depends on ClusterManager.removeItem.
            override fun onChildRemoved(snapshot: DataSnapshot) {
                try {
                    val spot = snapshot.getValue(Spot::class.java)!!

                    clusterManager.removeItem(SpotClusterItem(spot))
                    clusterManager.cluster()

                } catch (e: Exception) {
                    //One of your children has diverged from the others!
                    Log.e("Invalid Spot! Key: ", snapshot.key)
                }
            }

            // Ordering changes are ignored, since marker positions come from the spot data and not
            // from child order.
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            }
        })
    }

    /**
     * Returning false leaves the click unconsumed, so the map's default marker behaviour, such as
     * showing the info window, still runs.
     */
    override fun onClusterItemClick(spotItem: SpotClusterItem): Boolean {
        GlobalFields.selectedSpot = spotItem.spot

        return false
    }

    /**
     * The View parameter matches the signature a layout onClick handler requires.
     */
    fun makeSpot(view: View) {
        val intent = Intent(this, MakeSpotActivity::class.java)
        startActivity(intent)
    }

    /**
     * Finishes the activity directly instead of running the default back handling.
     */
    override fun onBackPressed() {
        finish()
    }
}
