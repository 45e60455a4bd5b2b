/*
 * Shows one title, passed in as an All_Modal parcel, with its thumbnails, text and like and
 * comment counts, and wires its play, comment, download, like, report and back buttons. onCreate
 * reads the parcel first because most later steps read modal. It then makes the shared dialog
 * builder, starts the ads SDK, and branches on CM_MAIN.USER. With no user, play waits on an
 * interstitial and a banner loads; with a user, play opens WatchVideo at once and the like icon
 * follows the database live. Reports and comments are pushed into Firebase, comments are read back
 * once into a RecyclerView, and downloads go through DownloadManager after a storage permission
 * request.
 */
package com.misalia.mtestbychanmyae

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.misalia.mtestbychanmyae.Adapter.CommentAdapter
import com.misalia.mtestbychanmyae.Adapter.Comment_Delicate
import com.misalia.mtestbychanmyae.Libby.CM_MAIN
import com.misalia.mtestbychanmyae.Modal.All_Modal
import com.misalia.mtestbychanmyae.Modal.CommentModal
import com.misalia.mtestbychanmyae.Modal.ReportModal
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
import kotlinx.android.synthetic.main.activity_description.*

class Description : AppCompatActivity(), Comment_Delicate {
    //////// Declare ///////
    lateinit var modal: All_Modal
    // One builder serves every report dialog; reportProcess sets a fresh view on it and keeps the
    // dialog it shows in d.
    lateinit var dialogBuilder: AlertDialog.Builder
    // The dialog that the success and failure callbacks of storeReports and storeComment dismiss.
    internal lateinit var d: AlertDialog
    lateinit var interstitialAd: InterstitialAd
    // Set true by likeProcess and cleared as soon as its read toggles the like, so a further read
    // for the same click changes nothing.
    private var mProcessLike = false
    // Held so onDestroy can detach the lasting listener on Likes; it stays null when setLikeInfo
    // never ran, that is, when there is no user.
    private var likeListener: ValueEventListener? = null
    // Replaced by an empty list on each fetchAllComments call; as a lateinit it throws if read
    // before that first call.
    lateinit var commentList: ArrayList<CommentModal>
    // These three point into the report dialog and are set anew each time reportProcess inflates
    // it; they stay null until the first report dialog, hence the safe calls.
    private var dLoading: ProgressBar? = null
    private var dBtnReport: Button? = null
    private var dEditTextReport: EditText? = null
    private lateinit var mAdView: AdView

    // Not assigned in this class; while it is null, the safe calls in fetchAllComments skip the
    // list setup.
    internal var dRecyclerView: RecyclerView? = null
    internal var etMessage: EditText? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_description)
        // The !! makes the activity fail at start when the "modal" extra is missing, rather than
        // later in some click handler.
        modal = intent.getParcelableExtra<All_Modal>("modal")!!
        dialogBuilder = AlertDialog.Builder(this, R.style.CustomDialog)
        // Created up front so d is initialized even if a comment write fails before any report
        // dialog has been shown.
        d = dialogBuilder.create()
        MobileAds.initialize(this, MobileAdsInitListener)
        // Must be found before checkMemberOrNot, which either loads a banner into this view or
        // hides it.
        mAdView = findViewById(R.id.adView)

        checkMemberOrNot()
        setUpUI()
        btnClick()
        btn_back.setOnClickListener { finish() }
        btn_report.setOnClickListener { reportProcess() }
    }

    private fun checkMemberOrNot() {
        // A null USER takes the ad path: the banner loads and play goes through interstitialAds.
        // Any user skips both and has the banner hidden.
        if (CM_MAIN.USER == null) {
            bannerAds()
            btn_play.setOnClickListener {
                interstitialAds()
            }
        } else {
            btn_play.setOnClickListener {
                val intent = Intent(this, WatchVideo::class.java)
                intent.putExtra("link", modal.streamingLink)
                startActivity(intent)
            }
            mAdView.visibility = View.GONE
        }
    }

    private fun bannerAds() {
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    private fun interstitialAds() {
        // The loading overlay covers the screen while the interstitial loads; onAdLoaded and
        // onAdFailedToLoad both hide it again.
        val root = findViewById<RelativeLayout>(R.id.adLoading_layout)
        root.visibility = View.VISIBLE

        // One lambda for the close and failure paths, so both start WatchVideo with the same
        // streaming link.
        val nextActivity = {
            val intent = Intent(this, WatchVideo::class.java)
            intent.putExtra("link", modal.streamingLink)
            startActivity(intent)
        }

        // A new InterstitialAd is made and loaded on every press of play, so each press waits on a
        // fresh ad.
        this.interstitialAd = InterstitialAd(this)
        this.interstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        interstitialAd.loadAd(AdRequest.Builder().build())

        interstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                // The video opens once the interstitial is closed, or at once when none loads.
                nextActivity()
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
            }

            override fun onAdFailedToLoad(adError: LoadAdError?) {
                super.onAdFailedToLoad(adError)
                // The overlay is hidden before moving on, because this activity stays underneath
                // WatchVideo and shows again on return.
                this@Description.findViewById<RelativeLayout>(R.id.adLoading_layout).visibility = View.GONE
                nextActivity()
            }

            override fun onAdOpened() {
                super.onAdOpened()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                // show is called only when the ad reports itself loaded; the overlay is hidden in
                // either case.
                if (interstitialAd.isLoaded) {
                    interstitialAd.show()
                }
                val layout = this@Description.findViewById<RelativeLayout>(R.id.adLoading_layout)
                layout.visibility = View.GONE
            }

            override fun onAdClicked() {
                super.onAdClicked()
            }
        }
    }

    private fun btnClick() {
        // Each listener class receives this activity as its only argument.
        findViewById<AppCompatImageButton>(R.id.btn_comment).setOnClickListener(CommentButtonListener(this))
        findViewById<AppCompatImageButton>(R.id.btn_download).setOnClickListener(DownloadButtonListener(this))
        findViewById<AppCompatImageButton>(R.id.btn_like).setOnClickListener(LikeButtonListener(this))
    }

    private fun reportProcess() {
        // Inflated with a null root because the builder, not a parent view group, attaches this
        // view.
        val view = LayoutInflater.from(this).inflate(R.layout.report_dialog, null)
        dBtnReport = view.findViewById(R.id.btn_report_dialog)
        dEditTextReport = view.findViewById(R.id.et_season_number_dialog)
        dLoading = view.findViewById(R.id.progress_bar)

        dialogBuilder.setView(view)
        // d now points at the dialog just shown, so the later dismiss calls in storeReports close
        // this report dialog.
        d = dialogBuilder.show()
        dBtnReport?.setOnClickListener {
            val report = dEditTextReport?.text.toString()
            // Empty text sends nothing and leaves the dialog open for another try.
            if (report.isNotEmpty()) {
                storeReports(report)
            }
        }
    }

    private fun storeReports(report: String) {
        // The progress bar replaces the button and field while the write runs, so the button
        // cannot be pressed a second time.
        dLoading?.visibility = View.VISIBLE
        dBtnReport?.visibility = View.GONE
        dEditTextReport?.visibility = View.GONE

        val ref =
            FirebaseDatabase.getInstance().getReference("/reports").push()   //step 1
        val id = ref.key!!
        val video_title = modal.title
        val movie_id = modal.id
        val date_long = System.currentTimeMillis()

        ref.setValue(ReportModal(id, report, video_title, movie_id, date_long)) //step 2
            .addOnSuccessListener {
                // The success path dismisses only a showing dialog, while the failure path
                // dismisses without checking.
                if (d.isShowing) {
                    d.dismiss()
                }
                Toast.makeText(this@Description, "Report Send", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener {
                d.dismiss()
                Toast.makeText(this@Description, "Report Failed", Toast.LENGTH_SHORT).show()
            }
    }

    private fun downloadProcess(url: String) {
        // For a title "Rain" the name becomes "Rain HD.mp4", used both as the notification title
        // and as the file name in the public Downloads folder.
        val file_name = "${modal.title} HD"
        val extension = ".mp4"
        val file = "$file_name$extension"

        try {
            // Request throws for a URL that is not http or https; the catch turns this and any
            // other failure into a toast with the exception message.
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType("video/mp4")
            request.setTitle(file)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file)
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // The enqueued download is run by the system service, so it goes on after this
            // activity closes; the returned id is not kept.
            manager.enqueue(request)
            Toast.makeText(applicationContext, "Downloading File", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Unavailable Link Error!!"+e.message, Toast.LENGTH_SHORT).show()
        }
    }

    internal fun storeComment(message: String) {
        val ref =
            FirebaseDatabase.getInstance().getReference("/comments/${modal.id}").push() //step 1
        val id = ref.key!!
        // The !! means this throws when no user is set.
        val userName = CM_MAIN.USER!!.userName
        val date_long = System.currentTimeMillis()
        ref.setValue(CommentModal(id, message, userName, date_long)) //step 2
            .addOnSuccessListener(StoreCommentListener(this)) //final
            .addOnFailureListener {
                d.dismiss()
                Toast.makeText(this@Description, "Comment Failed", Toast.LENGTH_SHORT).show()
            }
    }

    internal fun fetchAllComments() {
        // A fresh list each call, so repeated fetches do not stack duplicates into the shown list.
        commentList = arrayListOf()
        val ref = FirebaseDatabase.getInstance().getReference("/comments/${modal.id}")

        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (snapshot in dataSnapshot.children) {
                    val data = snapshot.getValue(CommentModal::class.java)
                    commentList.add(data!!)
                    // The order of the list is whatever CommentSortComparator defines; the list is
                    // sorted again after each added item.
                    commentList.sortWith(CommentSortComparator)
                }

                // A new adapter is set on every fetch; CommentAdapter receives this activity
                // twice, once as the Comment_Delicate callback.
                dRecyclerView?.setHasFixedSize(true)
                dRecyclerView?.layoutManager = LinearLayoutManager(this@Description)
                val adapter = CommentAdapter(this@Description, commentList, this@Description)
                dRecyclerView?.adapter = adapter
            }

            // A cancelled read leaves the list and the view as they were.
            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    internal fun likeProcess(movieModal: All_Modal) {
        // A single read, so nothing stays registered; the flag lets only the first read after a
        // click toggle the like.
        mProcessLike = true;
        // Reads the whole Likes node, then looks up this title and user inside it.
        val refLove = FirebaseDatabase.getInstance().getReference("Likes")
        refLove.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (mProcessLike) {
                    // A like is stored as Likes/<title id>/<uid>; only the presence of that key
                    // matters.
                    if (dataSnapshot.child(movieModal.id).hasChild(CM_MAIN.USER!!.uid)) {
                        // this is already like
                        refLove.child(movieModal.id).child(CM_MAIN.USER!!.uid).removeValue()

                        // The count comes from the snapshot taken before the removal: 5 children
                        // that include this user's entry show "4 Likes | ".
                        val count =
                            dataSnapshot.child(movieModal.id).children.count() - 1 // total like
                        tv_like.text = "$count Likes | "

                        mProcessLike = false
                    } else {
                        refLove.child(movieModal.id).child(CM_MAIN.USER!!.uid)
                            .setValue("Random")

                        val count =
                            dataSnapshot.child(movieModal.id).children.count() + 1 // total like
                        tv_like.text = "$count Likes | "

                        mProcessLike = false
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    @SuppressLint("SetTextI18n")
    private fun setUpUI() {
        // Picasso loads the same thumbnail into both image views.
        Picasso.get().load(modal.thumbnail).into(findViewById<ImageView>(R.id.des_img))
        Picasso.get().load(modal.thumbnail).into(findViewById<ImageView>(R.id.img_app))
        findViewById<TextView>(R.id.des_tv_name).text = modal.title
        findViewById<TextView>(R.id.des_tv_name2).text = modal.title
        findViewById<TextView>(R.id.des_tv_description).text = modal.description
        findViewById<TextView>(R.id.tv_translator).text = "Translator : ${modal.translator_name}"
        findViewById<TextView>(R.id.tv_encoder).text = "Encoder : ${modal.encoder_name}"

        // With a user, setLikeInfo reads the same counts and also keeps the like icon in step with
        // the database; a visitor gets the counts only.
        if (CM_MAIN.USER != null) {
            setLikeInfo()
        } else {
            // like info
            val refLike = FirebaseDatabase.getInstance().getReference("Likes/${modal.id}")
            refLike.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // childrenCount is a Long and is narrowed to Int for the label.
                    val likes = dataSnapshot.childrenCount.toInt()
                    tv_like.text = "$likes Likes | "
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
            // countComment
            val refComment =
                FirebaseDatabase.getInstance().getReference("comments/${modal.id}")
            refComment.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val comments = dataSnapshot.childrenCount.toInt()
                    tv_comment.text = "$comments Comments"
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        }
    }

    private fun setLikeInfo() {
        // like info
        val refLike = FirebaseDatabase.getInstance().getReference("Likes/${modal.id}")
        refLike.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val likes = dataSnapshot.childrenCount.toInt()
                tv_like.text = "$likes Likes | "
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        // countComment
        val refComment = FirebaseDatabase.getInstance().getReference("comments/${modal.id}")
        refComment.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val comments = dataSnapshot.childrenCount.toInt()
                tv_comment.text = "$comments Comments"
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })


        // like button state for the current user
        mProcessLike = false;
        // The flag is reset here so no like toggle from an earlier likeProcess call is left
        // pending.
        val refLove = FirebaseDatabase.getInstance().getReference("Likes")
        // A lasting listener, unlike the single reads above, so the icon follows every later like
        // or unlike, including those written by likeProcess; onDestroy removes it.
        likeListener = refLove.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // setUpUI calls this method only when USER is set, which the !! here relies on.
                if (dataSnapshot.child(modal.id).hasChild(CM_MAIN.USER!!.uid)) {
                    btn_like.setImageResource(R.drawable.ic_liked)
                } else {
                    btn_like.setImageResource(R.drawable.ic_like)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener was added on the "Likes" reference, so it is removed from a reference to
        // that same path.
        likeListener?.let { FirebaseDatabase.getInstance().getReference("Likes").removeEventListener(it) }
    }

    ///////////////// PERMISSIONS //////////////
    internal fun requestPermit() {
        // Request code 101 is the one onRequestPermissionsResult checks before starting the
        // download.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
            101
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 101) {
            // Only the first result is checked, the one for WRITE_EXTERNAL_STORAGE; an empty
            // result array, which a cancelled request gives, takes the toast branch.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The file fetched is the title's streaming link, the same one play passes to
                // WatchVideo.
                downloadProcess(modal.streamingLink)
            } else {
                Toast.makeText(this, "permission dennie", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Callback required by Comment_Delicate; its empty body means taps reported through it have no
    // effect here.
    override fun ON_CLICK(position: Int, modal: CommentModal) {
    }
}
