/*
 * Shows the detail screen for one series, taken from the All_Modal in the "modal" intent extra,
 * and reads and writes its data in Firebase Realtime Database. Start-up fills the text and images,
 * reads the like and comment counts once, and loads the season list. Picking a season loads its
 * episodes into an EpisodeAdapter, whose play and download taps come back to this activity. Users
 * without CM_MAIN.USER see ads before playback and a premium dialog on download. Other users get
 * storage permission requests, and the download starts from the link kept in currentDownloadEp
 * once permission is granted. One shared dialog builder and the field d hold whichever dialog is
 * open.
 */
package com.misalia.mtestbychanmyae

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.misalia.mtestbychanmyae.Adapter.CommentAdapter
import com.misalia.mtestbychanmyae.Adapter.Comment_Delicate
import com.misalia.mtestbychanmyae.Adapter.EpisodeAdapter
import com.misalia.mtestbychanmyae.Adapter.EpisodeDelicate
import com.misalia.mtestbychanmyae.Adapter.SeasonDelicate
import com.misalia.mtestbychanmyae.Libby.CM_MAIN
import com.misalia.mtestbychanmyae.Modal.All_Modal
import com.misalia.mtestbychanmyae.Modal.CommentModal
import com.misalia.mtestbychanmyae.Modal.ReportModal
import com.misalia.mtestbychanmyae.Modal.Serie_Season_Modal
import com.misalia.garymoviestore.modal.Serie_Movie_Modal
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

/**
 * The activity passes itself to its adapters and click listeners, so ON_PLAY_CLICK,
 * ON_DOWNLOAD_CLICK and both ON_CLICK overloads are called back here.
 */
class Description_series : AppCompatActivity(), EpisodeDelicate, Comment_Delicate,SeasonDelicate {
    /**
     * Set once in onCreate. Several callbacks declare a local or parameter also named modal, which
     * hides this field inside them.
     */
    lateinit var modal: All_Modal
    /**
     * Path segment for the season and episode reads under Series_Seasons and Series_Movie.
     */
    lateinit var seriesId : String
    /**
     * Set true only by a like click. It lets only the first read in likeProcess after a click
     * toggle the like.
     */
    private var mProcessLike = false
    /**
     * Holds the lasting listener that setLikeInfo adds. It stays null for users without
     * CM_MAIN.USER, so onDestroy then has nothing to remove.
     */
    private var likeListener: ValueEventListener? = null

    /**
     * Every dialog here is built from this one builder. Each setView replaces the previous
     * content, and each show() replaces d.
     */
    lateinit var dialogBuilder: AlertDialog.Builder
    internal lateinit var d: AlertDialog
    /**
     * These three views belong to the most recent report dialog and are reassigned on each
     * reportProcess call.
     */
    private var dBtnReport: Button? = null
    private var dEditTextReport: EditText? = null
    private var dLoading: ProgressBar? = null
    /**
     * Replaced by a new list on every season pick, so episodes from an earlier season never mix
     * in.
     */
    var episodeList : ArrayList<Serie_Movie_Modal>?=null
    var seasonList : ArrayList<Serie_Season_Modal>?=null
    internal var etMessage : EditText?=null
    /**
     * fetchAllComments reaches this only through safe calls. While it is null, comments are still
     * read but not displayed.
     */
    internal var dRecyclerView: RecyclerView? = null
    lateinit var commentList: ArrayList<CommentModal>
/**
 * Written on every download tap, before the member check. It is read only after the permission
 * result arrives.
 */
private var currentDownloadEp : String?=null

    private lateinit var mAdView : AdView
    lateinit var interstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_description_series)

        // The !! throws and closes the screen if the starter intent has no "modal" extra.
        modal = intent.getParcelableExtra<All_Modal>("modal")!!
        seriesId = modal.id

        dialogBuilder = AlertDialog.Builder(this, R.style.CustomDialog)
        // Creating a dialog here lets later d.isShowing checks run before any dialog was opened,
        // without touching an uninitialised lateinit.
        d = dialogBuilder.create()

        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        // This must run after mAdView is found, because both branches use it.
        checkMemberOrNot()

        setUpUI()

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    finish()
                }
            }
        )


        btnClick()

        findViewById<ImageButton>(R.id.btn_report).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    reportProcess()
                }
            }
        )

        // The read is asynchronous, so seasonList stays empty until the database answers.
        fetchSeasons()

    }
    /**
     * A new layout is inflated on each call, so hidden views from an earlier send come back
     * visible. Empty text is ignored without feedback.
     */
    private fun reportProcess(){
        val view = LayoutInflater.from(this).inflate(R.layout.report_dialog, null)
        dBtnReport = view.findViewById(R.id.btn_report_dialog)
        dEditTextReport = view.findViewById(R.id.et_season_number_dialog)
        dLoading = view.findViewById(R.id.progress_bar)
        dialogBuilder.setView(view)
        d = dialogBuilder.show()
        dBtnReport?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    val reportText = dEditTextReport?.text.toString()
                    if (reportText.isNotEmpty()){
                        storeReports(reportText)
                    }
                }
            }
        )

    }

    /**
     * Hides the input and shows the progress bar while writing. push() creates a new unique child
     * under /reports, and its key is also stored inside the record. Either outcome closes the
     * dialog, so the hidden views are never restored.
     */
    private fun storeReports(reportText: String) {
        dLoading?.visibility = View.VISIBLE
        dBtnReport?.visibility = View.GONE
        dEditTextReport?.visibility = View.GONE
        val ref = FirebaseDatabase.getInstance()
            .getReference("/reports")
            .push()
        val modalKey = ref.key!!
        ref.setValue(
            ReportModal(
                modalKey,
                reportText,
                modal.title,
                modal.id,
                System.currentTimeMillis()
            )
        )
            .addOnSuccessListener {
                if (d.isShowing)
                    d.dismiss()
                Toast.makeText(this, "Report Send", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener {
                d.dismiss()
                Toast.makeText(this, "Report Failed", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Signed-in users get no banner. Only the other branch makes an ad request.
     */
    private fun checkMemberOrNot(){
        if (CM_MAIN.USER == null){
            bannerAds()
        }else{
            mAdView.visibility = View.GONE
        }
    }


    private fun bannerAds() {

        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

    }


    /**
     * The listener objects receive the activity, so they can call its internal methods.
     */
    private fun btnClick(){

        findViewById<AppCompatImageButton>(R.id.btn_comment).setOnClickListener(CommentButtonListener(this))

        findViewById<AppCompatImageButton>(R.id.btn_like).setOnClickListener(LikeButtonListener(this))

        findViewById<TextView>(R.id.choose_season).setOnClickListener(SeasonClickListener(this))

    }



    /**
     * Needs a signed-in user, because CM_MAIN.USER!! throws otherwise. On success the whole
     * comment list is read again rather than appended to.
     */
    internal fun storeComment(message : String) {
        val ref = FirebaseDatabase.getInstance().getReference("/comments/${modal.id}").push()
        val commentModalKey = ref.key!!
        ref.setValue(
                CommentModal(
                        commentModalKey,
                        message,
                        CM_MAIN.USER!!.userName,
                        System.currentTimeMillis()
                )
        )
                .addOnSuccessListener {
                   fetchAllComments()

                }
                .addOnFailureListener {
                    // This closes whatever dialog d currently holds.
                    d.dismiss()
                    Toast.makeText(this, "Comment Failed", Toast.LENGTH_SHORT).show()
                }
    }

    /**
     * Starts a new list and builds a new adapter on each call, so repeated calls never duplicate
     * entries.
     */
    internal fun fetchAllComments(){
        commentList = arrayListOf()
        val ref = FirebaseDatabase.getInstance().getReference("/comments/${modal.id}")
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                dataSnapshot.children.forEach {
                    val modal = it.getValue(CommentModal::class.java)
                    // A child that can't be mapped to CommentModal makes the !! throw inside the
                    // callback.
                    commentList.add(modal!!)
                    // Display order comes from CommentSortComparator, not from database key order.
                    commentList.sortWith(CommentSortComparator)
                }
                dRecyclerView?.setHasFixedSize(true)
                dRecyclerView?.layoutManager = LinearLayoutManager(this@Description_series)
                val adapter = CommentAdapter(this@Description_series, commentList,this@Description_series)
                dRecyclerView?.adapter = adapter
            }
        })
    }






    /**
     * Needs CM_MAIN.USER to be non-null. It reads the whole Likes node once, then adds or removes
     * Likes/<id>/<uid>. The like icon itself is updated by the listener from setLikeInfo.
     */
    internal fun likeProcess(movieModal: All_Modal){

        mProcessLike = true
        val refLove = FirebaseDatabase.getInstance().getReference("Likes")
        // A single read, so no listener stays attached after it.
        refLove.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // Toggle the like only once per click
                if (mProcessLike) {

                    if (dataSnapshot.child(movieModal.id).hasChild(CM_MAIN.USER!!.uid)) {

                        refLove.child(movieModal.id).child(CM_MAIN.USER!!.uid).removeValue()

                        // The count comes from the snapshot taken before the write. For example, 5
                        // likes including this user become "4 Likes | ", and 5 without this user
                        // become "6 Likes | ".
                        val likesCount = dataSnapshot.child(movieModal.id).children.count() - 1
                        findViewById<TextView>(R.id.tv_like).text = "$likesCount Likes | "
                        mProcessLike = false
                    } else {

                        refLove.child(movieModal.id).child(CM_MAIN.USER!!.uid).setValue("Random")

                        val likesCount = dataSnapshot.child(movieModal.id).children.count() + 1
                        findViewById<TextView>(R.id.tv_like).text = "$likesCount Likes | "
                        mProcessLike = false

                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    /**
     * Reads each child under Series_Seasons/<seriesId> into seasonList. Nothing is shown here,
     * because the list is only filled.
     */
    private fun fetchSeasons(){
        seasonList = arrayListOf()
        val ref = FirebaseDatabase.getInstance().getReference("/Series_Seasons/${seriesId}")
        ref.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                snapshot.children.forEach {
                    val modal = it.getValue(Serie_Season_Modal::class.java)
                   seasonList!!.add(modal!!)
                }
            }

            override fun onCancelled(error: DatabaseError) {

            }

        })
    }

    /**
     * Reads Series_Movie/<seriesId>/<seasonId>. The adapter is bound only after every child has
     * been added.
     */
    private fun fetchAllEpisode(seasonId : String){
        episodeList = arrayListOf()
        val ref = FirebaseDatabase.getInstance().getReference("/Series_Movie/$seriesId/${seasonId}")
        ref.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                snapshot.children.forEach {
                    val modal = it.getValue(Serie_Movie_Modal::class.java)
                    episodeList!!.add(modal!!)
                }
                setUpEpisodes()
            }

            override fun onCancelled(error: DatabaseError) {

            }

        })
    }


    /**
     * Both branches set the like and comment counts with one-time reads. Only signed-in users also
     * get the lasting icon listener, through setLikeInfo.
     */
    private fun setUpUI(){

        Picasso.get().load(modal.thumbnail).into(findViewById<ImageView>(R.id.des_img))
        Picasso.get().load(modal.thumbnail).into(findViewById<ImageView>(R.id.img_app))

        findViewById<TextView>(R.id.des_tv_name).text = modal.title
        findViewById<TextView>(R.id.des_tv_name2).text = modal.title
        findViewById<TextView>(R.id.des_tv_description).text = modal.description
        findViewById<TextView>(R.id.tv_translator).text = "Translator : ${modal.translator_name}"
        findViewById<TextView>(R.id.tv_encoder).text = "Encoder : ${modal.encoder_name}"

        if (CM_MAIN.USER!=null){
            setLikeInfo()
        }else{
            FirebaseDatabase.getInstance().getReference("Likes/${modal.id}").addListenerForSingleValueEvent(object : ValueEventListener{
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // childrenCount is the number of user ids stored under Likes/<id>.
                    findViewById<TextView>(R.id.tv_like).text = "${dataSnapshot.childrenCount.toInt()} Likes | "
                }

                override fun onCancelled(error: DatabaseError) {

                }

            })
                FirebaseDatabase.getInstance().getReference("comments/${modal.id}").addListenerForSingleValueEvent(object :
                    ValueEventListener {
                    override fun onCancelled(error: DatabaseError) {

                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        findViewById<TextView>(R.id.tv_comment).text = "${dataSnapshot.childrenCount.toInt()} Comments"
                    }

                })

        }

    }

    private fun setLikeInfo() {

        FirebaseDatabase.getInstance().getReference("Likes/${modal.id}").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                findViewById<TextView>(R.id.tv_like).text = "${dataSnapshot.childrenCount.toInt()} Likes | "
            }

            override fun onCancelled(error: DatabaseError) {

            }

        })
      FirebaseDatabase.getInstance().getReference("comments/${modal.id}").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                findViewById<TextView>(R.id.tv_comment).text = "${dataSnapshot.childrenCount.toInt()} Comments"
            }

        })



        // Clears any pending toggle, so a like only flips after the next click sets this flag
        // again.
        mProcessLike = false
        val refLove = FirebaseDatabase.getInstance().getReference("Likes")
        // Stays attached until onDestroy, so the icon follows every later like or unlike, including
        // toggles from likeProcess.
        likeListener = refLove.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // The listener fires once with current data, then after every change anywhere
                // under Likes.
                if (dataSnapshot.child(modal.id).hasChild(CM_MAIN.USER!!.uid)) {
                    findViewById<AppCompatImageButton>(R.id.btn_like).setImageResource(R.drawable.ic_liked)
                } else {
                    findViewById<AppCompatImageButton>(R.id.btn_like).setImageResource(R.drawable.ic_like)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    /**
     * Called only after fetchAllEpisode has set episodeList, so the !! holds. Each call installs a
     * new adapter.
     */
    private fun setUpEpisodes(){
        findViewById<RecyclerView>(R.id.recycler_ep).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycler_ep).layoutManager = LinearLayoutManager(this)
        val adapter = EpisodeAdapter(this,episodeList!!,this)
        findViewById<RecyclerView>(R.id.recycler_ep).adapter = adapter
    }


    /**
     * The tapped episode arrives as modal, which hides the series field. Position is not used.
     */
    override fun ON_PLAY_CLICK(position: Int, modal: Serie_Movie_Modal) {
        if (CM_MAIN.USER == null){
            interstitialAds(modal.streamingLink)
        }else{
        val intent = Intent(this, WatchVideo::class.java)
        intent.putExtra("link", modal.streamingLink)
        startActivity(intent)
        }
    }

    /**
     * Creates a new InterstitialAd on each play tap. The overlay stays up until the ad either
     * loads or fails.
     */
    private fun interstitialAds(movieLink:String) {
        findViewById<RelativeLayout>(R.id.adLoading_layout).visibility = View.VISIBLE
        // Deferred so playback starts after the ad is closed, or once none could load.
        val nextActivity = {
            val intent = Intent(this, WatchVideo::class.java)
            intent.putExtra("link", movieLink)
            startActivity(intent)
        }
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

        interstitialAd.loadAd(AdRequest.Builder().build())
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (interstitialAd.isLoaded) {
                    interstitialAd.show()
                }
                findViewById<RelativeLayout>(R.id.adLoading_layout).visibility = View.GONE
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                findViewById<RelativeLayout>(R.id.adLoading_layout).visibility = View.GONE
                // When no ad could load, playback starts immediately.
                nextActivity()
            }
            override fun onAdOpened() {}
            override fun onAdClicked() {}
            override fun onAdLeftApplication() {}
            override fun onAdClosed() {
                // Playback starts only after a shown ad is closed.
                nextActivity()
            }
        }
    }

    override fun ON_DOWNLOAD_CLICK(position: Int, modal: Serie_Movie_Modal) {

        // Stored before the member check, so a later permission grant can still find the link.
        currentDownloadEp = modal.streamingLink


        if (CM_MAIN.USER == null){
            val view = LayoutInflater.from(this).inflate(R.layout.premium_dialog, null)
            val btnBuy = view.findViewById<AppCompatButton>(R.id.btn_buy)
            val btnClose = view.findViewById<ImageButton>(R.id.btn_close_dialog)
            val normalLayout = view.findViewById<RelativeLayout>(R.id.normal_layout)
            val showLayout = view.findViewById<LinearLayout>(R.id.showLayout)
            dialogBuilder.setView(view)
            // Only the close button dismisses this dialog. The builder is shared, so it is made
            // cancelable again for the later dialogs.
            dialogBuilder.setCancelable(false)
            d = dialogBuilder.show()
            dialogBuilder.setCancelable(true)
            btnBuy.setOnClickListener(PremiumBuyListener(normalLayout,showLayout))
            btnClose.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        d.dismiss()
                    }
                }
            )
        }else{
            // The download itself starts in onRequestPermissionsResult and not here.
            requestPermit()
        }
    }

    /**
     * The name uses only the series title. For example, "Drama" gives "Drama HD.mp4", used both as
     * the notification title and as the file name in the public Downloads folder.
     */
    private fun downloadProcess(url:String){
        val mimeType = "video/mp4"
        val title = modal.title + " HD" + ".mp4"
        try {
            val mRequest = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .setTitle(title)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title)

            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(mRequest)

            Toast.makeText(applicationContext, "Downloading File", Toast.LENGTH_LONG).show()
        }catch (e :Exception){
            // Any failure while building or queuing the request, such as a link DownloadManager
            // rejects, ends here with the exception message.
            Toast.makeText(this, "Unavailable Link Error!!"+e.message,Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Called for a picked season. It starts the episode read, shows the season title, and closes d
     * if it is still open.
     */
    override fun ON_CLICK(position: Int, modal: Serie_Season_Modal) {

        fetchAllEpisode(modal.id)
        findViewById<TextView>(R.id.choose_season).text = modal.title
        if (d.isShowing){
            d.dismiss()
        }
    }

    /**
     * The code 101 must match the check in onRequestPermissionsResult, or the download never
     * starts.
     */
    private fun requestPermit(){
        ActivityCompat.requestPermissions(
                this, arrayOf(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
        )
                , 101
        )
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 101) {
            // Start the pending episode download once storage access is granted
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (currentDownloadEp!=null){
                    downloadProcess(currentDownloadEp!!)
                }

            } else {
                Toast.makeText(this, "permission dennie", Toast.LENGTH_SHORT).show()
            }
            return
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener from the same "Likes" path it was added to. Without this, it would
        // keep firing after the views are gone.
        likeListener?.let { FirebaseDatabase.getInstance().getReference("Likes").removeEventListener(it) }
    }

    /**
     * Taps on comments have no effect.
     */
    override fun ON_CLICK(position: Int, modal: CommentModal) {

    }
}
