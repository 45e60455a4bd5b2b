/*
 * Shows one manga's details, taken from the "modal" intent extra, and lets the user read, like,
 * comment on and report it through the Firebase Realtime Database. onCreate reads the extra first,
 * then checkMemberOrNot picks the read path: when CM_MAIN.USER is null, banner and interstitial
 * ads load and reading goes through an interstitial; otherwise MangaView opens directly and the
 * banner is hidden. setUI fills the text, images and counts, and for a signed-in user setLikeInfo
 * attaches a lasting "Likes" listener that drives the like icon until onDestroy removes it.
 * Reports and comments are pushed under "/reports" and "/comments/<manga id>", and likeProcess
 * toggles the user's key under "Likes/<manga id>".
 */
package com.misalia.mtestbychanmyae

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.misalia.mtestbychanmyae.Adapter.CommentAdapter
import com.misalia.mtestbychanmyae.Adapter.Comment_Delicate
import com.misalia.mtestbychanmyae.Libby.CM_MAIN
import com.misalia.mtestbychanmyae.Modal.CommentModal
import com.misalia.mtestbychanmyae.Modal.Manga_Modal
import com.misalia.mtestbychanmyae.Modal.ReportModal
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

/**
 * Also serves as the Comment_Delicate callback passed to CommentAdapter in fetchAllComments.
 */
class DescriptionManga : AppCompatActivity(), Comment_Delicate {
    private lateinit var mAdView: AdView
    /**
     * Set to true by likeProcess and back to false once a toggle is written, so a read only
     * changes the like when the button started it.
     */
    private var mProcessLike = false
    /**
     * Kept so onDestroy can detach the same listener from "Likes"; it stays null for guests, who
     * never attach one.
     */
    private var likeListener: ValueEventListener? = null
    /**
     * Assigned in onCreate before any other method runs; every database path and both MangaView
     * intents use its id, title or thumbnail.
     */
    lateinit var modal: Manga_Modal


    var etMessage: EditText? = null
    /**
     * Each use goes through safe calls, so while this is null fetchAllComments loads comments but
     * shows nothing.
     */
    var dRecyclerView: RecyclerView? = null
    /**
     * Replaced by a new empty list on each fetchAllComments call, so reloading never duplicates
     * entries.
     */
    lateinit var commentList: ArrayList<CommentModal>
    /**
     * These three views belong to the report dialog and are looked up again each time
     * reportProcess inflates a new layout.
     */
    private var dLoading: ProgressBar? = null
    private var dBtnReport: Button? = null
    private var dEditTextReport: EditText? = null
    /**
     * Shared builder: reportProcess sets a fresh view on it before each show.
     */
    lateinit var dialogBuilder: AlertDialog.Builder
    /**
     * Starts as an unshown dialog, so the failure callbacks can call dismiss before any report
     * dialog exists; reportProcess later replaces it with the dialog actually shown.
     */
    private lateinit var d: AlertDialog

    /**
     * Only initialised on the guest path through interstitialAds; a signed-in session never
     * touches it.
     */
    lateinit var interstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_description_manga)

        // The "!!" makes the activity crash at start if the extra is missing, since every later
        // step relies on the manga.
        modal = intent.getParcelableExtra("modal")!!

        dialogBuilder = AlertDialog.Builder(this, R.style.CustomDialog)
        // mAdView must be found before checkMemberOrNot, which either loads a banner into it or
        // hides it.
        d = dialogBuilder.create()
        MobileAds.initialize(this@DescriptionManga, MobileAdsInitListener)
        mAdView = findViewById(R.id.adView)
        checkMemberOrNot()


        findViewById<ImageButton>(R.id.btn_back).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })

        // Runs after checkMemberOrNot, which set the read button; btnClick only wires the comment
        // and like buttons.
        btnClick()

        findViewById<ImageButton>(R.id.btn_report).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                reportProcess()
            }

        })



        setUI()
    }

    /**
     * Inflates a new layout on each tap, so no text or hidden state carries over from an earlier
     * report.
     */
    private fun reportProcess() {
        val customDialogView = LayoutInflater.from(this).inflate(R.layout.report_dialog, null)

        dBtnReport = customDialogView.findViewById(R.id.btn_report_dialog)
        dEditTextReport = customDialogView.findViewById(R.id.et_season_number_dialog)
        dLoading = customDialogView.findViewById(R.id.progress_bar)


        dialogBuilder.setView(customDialogView)
        d = dialogBuilder.show()

        dBtnReport?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val report = dEditTextReport?.text.toString()
                // An empty report does nothing and the dialog stays open.
                if (report.isNotEmpty()){
                    storeReports(report)
                }
            }

        })

    }

    /**
     * The input and button are hidden while the write runs; they are not shown again, since the
     * dialog is dismissed on both success and failure.
     */
    private fun storeReports(report: String) {
        dLoading?.visibility = View.VISIBLE
        dBtnReport?.visibility = View.GONE
        dEditTextReport?.visibility = View.GONE

        val database = FirebaseDatabase.getInstance()
        // push() makes a new unique child key, which is also stored inside the report as its id.
        val reference = database.getReference("/reports").push()

        val reportModal = ReportModal(
            reference.key!!,
            report,
            modal.title,
            modal.id,
            System.currentTimeMillis()
        )

        reference.setValue(reportModal)
            .addOnSuccessListener(object : OnSuccessListener<Void?> {
                override fun onSuccess(result: Void?) {
                    // Checked so the callback does nothing to a dialog the user has already
                    // closed.
                    if(d.isShowing){
                        d.dismiss()
                    }
                    Toast.makeText(this@DescriptionManga, "Report Send", Toast.LENGTH_SHORT).show()
                }

            }).addOnFailureListener(object : OnFailureListener{
                // On failure the dialog closes and the user is told.
                override fun onFailure(e: Exception) {
                    d.dismiss()
                    Toast.makeText(this@DescriptionManga, "Report Failed", Toast.LENGTH_SHORT).show()
                }

            })
    }

    private fun checkMemberOrNot() {

        // A null user is treated as a guest: ads load and reading waits behind an interstitial.
        if(CM_MAIN.USER==null) {
            bannerAds()
            interstitialAds()
        }
        else{
            findViewById<AppCompatButton>(R.id.btn_read).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@DescriptionManga, MangaView::class.java)
                    intent.putExtra("modal", modal)
                    startActivity(intent)
                }

            })
            mAdView.visibility = View.GONE
        }
    }

    private fun interstitialAds() {

        // Shared by the failed-load and ad-closed paths so both open the reader with the same
        // "modal" extra.
        val nextActivity = {
            val intent = Intent(this@DescriptionManga, MangaView::class.java)
            intent.putExtra("modal", modal)
            startActivity(intent)
        }

        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = "ca-app-pub-3940256099942544/1033173712"

        // Loading is asynchronous; until it finishes, the read button's isLoaded check fails and
        // the user sees the wait message.
        interstitialAd.loadAd(AdRequest.Builder().build())

        findViewById<AppCompatButton>(R.id.btn_read).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (interstitialAd.isLoaded){
                    interstitialAd.show()
                }
                else{
                    Toast.makeText(this@DescriptionManga, "Please Wait 3 sec and try again...", Toast.LENGTH_SHORT).show()
                }
            }

        })

        interstitialAd.setAdListener(object : AdListener() {
            override fun onAdLoaded() {

            }

            // With no ad to show, read opens the reader straight.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                findViewById<AppCompatButton>(R.id.btn_read).setOnClickListener { nextActivity() }
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            // The next ad is requested first so a later tap can show one, then the reader opens.
            // MangaView opens after an ad has been shown and closed, or once none could load.
            override fun onAdClosed() {
                // Because onAdClosed opens the reader, a guest who was shown an ad reaches
                // MangaView only after closing it.
                interstitialAd.loadAd(AdRequest.Builder().build())
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                nextActivity()

            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        })


    }

    /**
     * Runs only for guests; members get the banner hidden instead.
     */
    private fun bannerAds() {
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    private fun btnClick() {
        // Both listeners receive this activity, which exposes storeComment and likeProcess for
        // them to call.
        findViewById<AppCompatImageButton>(R.id.btn_comment).setOnClickListener(CommentButtonListener(this))

        findViewById<AppCompatImageButton>(R.id.btn_like).setOnClickListener(LikeButtonListener(this))

    }

    /**
     * The push path is built from the manga's id before the local "modal" below shadows the field.
     * CM_MAIN.USER must be non-null, or the "!!" on its userName throws.
     */
    fun storeComment(message: String) {

        val database = FirebaseDatabase.getInstance()
        val reference = database.getReference("/comments/" + modal.id).push()



        // From here, "modal" means this comment, not the manga.
        val modal = CommentModal(
            reference.key!!,
            message,
            CM_MAIN.USER!!.userName,
            System.currentTimeMillis()
        )

        // Success handling is passed to StoreCommentListener with this activity.
        reference.setValue(modal)
            .addOnSuccessListener(StoreCommentListener(this))
            .addOnFailureListener(object : OnFailureListener{
                override fun onFailure(e: Exception) {
                    // Dismisses whichever dialog d holds at that moment, which may be the report
                    // dialog or the initial unshown one.
                    d.dismiss()
                    Toast.makeText(this@DescriptionManga, "Comment Failed", Toast.LENGTH_SHORT).show()
                }

            })
    }





    /**
     * Reads "/comments/<manga id>" once; later comments do not appear until this is called again.
     */
    fun fetchAllComments() {
        commentList = ArrayList()

        val database = FirebaseDatabase.getInstance()
        val reference = database.getReference("/comments/" + modal.id)
        reference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                snapshot.children.forEach { i ->
                    val modal = i.getValue(CommentModal::class.java)
                    // A child that cannot be read as a CommentModal gives null and throws here.
                    commentList.add(modal!!)
                    // The whole list is re-sorted after each add, so it is in comparator order
                    // when the adapter is built.
                    commentList.sortWith(CommentSortComparator)
                }

                dRecyclerView?.setHasFixedSize(true)
                dRecyclerView?.layoutManager = LinearLayoutManager(this@DescriptionManga)
                // This activity is passed twice: as the context and as the Comment_Delicate
                // callback.
                val adapter = CommentAdapter(this@DescriptionManga, commentList, this@DescriptionManga)
                dRecyclerView?.adapter = adapter
            }

            // On a cancelled read nothing is shown and no adapter is set.
            override fun onCancelled(error: DatabaseError) {

            }

        })
    }

    /**
     * Reads all of "Likes" once and decides from that snapshot whether to add or remove the
     * current user's key under the manga id.
     */
    fun likeProcess(modalManga: Manga_Modal) {
        mProcessLike = true
        val refLove = FirebaseDatabase.getInstance().getReference("Likes")
        refLove.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if(mProcessLike) {
                    // A single read, so nothing stays attached; the guard lets only the first read
                    // after a click toggle.
                    if (snapshot.child(modalManga.id)
                            .hasChild(CM_MAIN.USER!!.uid)
                    ) { //if already like this story then remove like story
                        refLove.child(modalManga.id)
                            .child(CM_MAIN.USER!!.uid).removeValue()
                        // The count comes from the snapshot read before the removal, so 3 likers
                        // including this user show as 3 - 1 = 2 without another read.
                        val likesCount = snapshot.child(modalManga.id)
                            .children.count() - 1

                        findViewById<TextView>(R.id.tv_like).text = "$likesCount Likes | "
                        mProcessLike = false
                    } else { // like this story because not currently liked
                        // Only the presence of the user's key counts as a like; the stored value
                        // is never read by the code here.
                        refLove.child(modalManga.id).child(
                            CM_MAIN.USER!!.uid
                        ).setValue("Random")

                        // With 3 other likers the label shows 3 + 1 = 4; the lasting listener in
                        // setLikeInfo then switches the icon once the write lands.
                        val likesCount = snapshot.child(modalManga.id)
                            .children.count() + 1
                        findViewById<TextView>(R.id.tv_like).text = "$likesCount Likes | "
                        mProcessLike = false
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {

            }

        })
    }

    /**
     * The same thumbnail fills both image views; which counts load and whether the like icon is
     * tracked depends on CM_MAIN.USER.
     */
    private fun setUI() {
        Picasso.get().load(modal.thumbnail).into(findViewById<ImageView>(R.id.des_img))
        Picasso.get().load(modal.thumbnail).into(findViewById<ImageView>(R.id.img_app))
        findViewById<TextView>(R.id.des_tv_name).text = modal.title
        findViewById<TextView>(R.id.des_tv_description).text = modal.description

        if (CM_MAIN.USER == null){
            // Each child under "Likes/<manga id>" is one user's key, so the child count is the
            // number of likes.
            val reference = FirebaseDatabase.getInstance().getReference("Likes/" + modal.id)
            reference.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val likeCount = snapshot.childrenCount.toInt()
                    findViewById<TextView>(R.id.tv_like).text = "$likeCount Likes | "

                }

                override fun onCancelled(error: DatabaseError) {

                }

            })


            // Each child under "comments/<manga id>" is one pushed comment, so the child count is
            // the comment total.
            val commentReference = FirebaseDatabase.getInstance().getReference("comments/" + modal.id)
            commentReference.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val commentCount = snapshot.childrenCount.toInt()
                    findViewById<TextView>(R.id.tv_comment).text = "$commentCount Comments"

                }

                override fun onCancelled(error: DatabaseError) {

                }

            })

        }
        else{
            setLikeInfo()
        }
    }

    /**
     * Only called for a signed-in user, as the listener below reads CM_MAIN.USER!!.uid on every
     * change.
     */
    private fun setLikeInfo() {
        val reference = FirebaseDatabase.getInstance().getReference("Likes/" + modal.id)
        reference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val likeCount = snapshot.childrenCount.toInt()
                // This label has no " | " suffix, unlike the one set by setUI and likeProcess.
                findViewById<TextView>(R.id.tv_like).text = "$likeCount Likes"

            }

            override fun onCancelled(error: DatabaseError) {

            }

        })

        val commentReference = FirebaseDatabase.getInstance().getReference("comments/" + modal.id)
        commentReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val commentCount = snapshot.childrenCount.toInt()
                findViewById<TextView>(R.id.tv_comment).text = "$commentCount Comments"

            }

            override fun onCancelled(error: DatabaseError) {

            }

        })

        // Cleared so a read from likeProcess does nothing until the like button starts a toggle.
        mProcessLike = false

        val likeReference = FirebaseDatabase.getInstance().getReference("Likes")
        // This listener stays attached until onDestroy, so the like icon follows every change under
        // "Likes", including toggles made by likeProcess.
        likeListener = likeReference.addValueEventListener(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                // Looks for the user's uid under this manga's id, the same key likeProcess adds or
                // removes.
                if (snapshot.child(modal.id).hasChild(CM_MAIN.USER!!.uid)){
                    findViewById<AppCompatImageButton>(R.id.btn_like).setImageResource(R.drawable.ic_liked)
                }
                else{
                    findViewById<AppCompatImageButton>(R.id.btn_like).setImageResource(R.drawable.ic_like)
                }
            }

            override fun onCancelled(error: DatabaseError) {

            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches from the same "Likes" path it was attached to, so no callback reaches this
        // activity after it is destroyed.
        likeListener?.let { FirebaseDatabase.getInstance().getReference("Likes").removeEventListener(it) }
    }

    /**
     * The body is empty, so any call from CommentAdapter does nothing here.
     */
    override fun ON_CLICK(position: Int, modal: CommentModal) {

    }
}
