/*
 * Holds the click and callback listeners of the Description, Description_series and
 * DescriptionManga screens. Members and guests are told apart by whether CM_MAIN.USER is null: a
 * guest gets a sign-in toast or the premium dialog, and a member reaches the screen's own method.
 * The comment, like and store listeners reach that method through a lambda or method reference
 * fixed in the constructor, so onClick runs the same way for every screen. The download and season
 * listeners work through the activity's shared dialogBuilder and put the dialog they show back on
 * the activity.
 */
package com.misalia.mtestbychanmyae

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.misalia.mtestbychanmyae.Adapter.SeasonAdapter
import com.misalia.mtestbychanmyae.Libby.CM_MAIN
import com.misalia.mtestbychanmyae.Modal.CommentModal

// The listeners that the detail screens hand to their buttons, ads and database writes. One that serves
// several screens takes each screen in a constructor of its own and keeps only what it calls there.

/** The ads need nothing once they are set up. */
object MobileAdsInitListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {}
}

/** Newest comment first. */
object CommentSortComparator : Comparator<CommentModal> {
    /**
     * The arguments are swapped so that dates sort in descending order: for dates 200 and 100 this
     * computes 100.compareTo(200), which is negative, so the comment dated 200 comes first.
     */
    override fun compare(a: CommentModal, b: CommentModal) = b.date.compareTo(a.date)
}

/**
 * Opens the comment dialog: the screen's comments (its fetchAllComments fills the dialog's list) and a
 * message box whose non-empty text a member posts with the screen's storeComment.
 */
class CommentButtonListener private constructor(
    private val activity: AppCompatActivity,
    private val show: (RecyclerView, EditText) -> Unit,
    private val store: (String) -> Unit
) : View.OnClickListener {
    /**
     * The recycler and the message box go into the screen's fields before fetchAllComments runs,
     * so the fetch can fill this dialog's list.
     */
    constructor(activity: Description) : this(activity, { recycler, message ->
        activity.dRecyclerView = recycler
        activity.etMessage = message
        activity.fetchAllComments()
    }, activity::storeComment)

    constructor(activity: Description_series) : this(activity, { recycler, message ->
        activity.dRecyclerView = recycler
        activity.etMessage = message
        activity.fetchAllComments()
    }, activity::storeComment)

    constructor(activity: DescriptionManga) : this(activity, { recycler, message ->
        activity.dRecyclerView = recycler
        activity.etMessage = message
        activity.fetchAllComments()
    }, activity::storeComment)

    override fun onClick(v: View) {
        val view = LayoutInflater.from(activity).inflate(R.layout.comment_dialog, null)
        val message = view.findViewById<EditText>(R.id.et_message)
        show(view.findViewById(R.id.recycler_comment), message)
        view.findViewById<View>(R.id.btn_send).setOnClickListener {
            val text = message.text.toString()
            // The sign-in check comes first, so a guest gets the toast even for an empty message;
            // for a member, empty text is dropped silently, while text made only of spaces is not
            // empty and is stored.
            if (CM_MAIN.USER == null) {
                Toast.makeText(activity, "Sign in to comment", Toast.LENGTH_SHORT).show()
            } else if (text.isNotEmpty()) {
                store(text)
            }
        }
        AlertDialog.Builder(activity, R.style.CustomDialog).setView(view).show()
    }
}

/** After a comment is stored: the dialog's list is fetched again, so it shows the new comment on top. */
class StoreCommentListener private constructor(private val refresh: () -> Unit) : OnSuccessListener<Void?> {
    constructor(activity: Description) : this(activity::fetchAllComments)
    constructor(activity: DescriptionManga) : this(activity::fetchAllComments)

    override fun onSuccess(result: Void?) = refresh()
}

/** A member's tap likes the screen's item, or takes the like back; a guest is told to sign in. */
class LikeButtonListener private constructor(private val activity: AppCompatActivity, private val like: () -> Unit) :
    View.OnClickListener {
    /**
     * The lambda reads activity.modal on each tap, so it likes whatever item the screen holds at
     * that moment.
     */
    constructor(activity: Description) : this(activity, { activity.likeProcess(activity.modal) })
    constructor(activity: Description_series) : this(activity, { activity.likeProcess(activity.modal) })
    constructor(activity: DescriptionManga) : this(activity, { activity.likeProcess(activity.modal) })

    override fun onClick(v: View) {
        if (CM_MAIN.USER == null) {
            Toast.makeText(activity, "Sign in to like", Toast.LENGTH_SHORT).show()
        } else {
            like()
        }
    }
}

/** The movie's download: a member is asked for storage permission, a guest gets the premium dialog. */
class DownloadButtonListener(private val activity: Description) : View.OnClickListener {
    override fun onClick(v: View) {
        // A member goes straight to the permission request; the return keeps the premium dialog
        // for guests only.
        if (CM_MAIN.USER != null) {
            activity.requestPermit()
            return
        }
        val view = LayoutInflater.from(activity).inflate(R.layout.premium_dialog, null)
        activity.dialogBuilder.setView(view)
        // Only the close button dismisses it, as on the series screen; later dialogs can be cancelled.
        activity.dialogBuilder.setCancelable(false)
        // show() builds the dialog with the builder's settings at that moment, so turning
        // cancelable back on afterwards leaves this dialog as it is.
        activity.d = activity.dialogBuilder.show()
        activity.dialogBuilder.setCancelable(true)
        // These views belong to the layout now inside the shown dialog, so the listeners act on
        // that dialog.
        view.findViewById<AppCompatButton>(R.id.btn_buy)
            .setOnClickListener(PremiumBuyListener(view.findViewById(R.id.normal_layout), view.findViewById(R.id.showLayout)))
        view.findViewById<ImageButton>(R.id.btn_close_dialog).setOnClickListener { activity.d.dismiss() }
    }
}

/** Buy, in the premium dialog: its first layout gives way to the other. */
class PremiumBuyListener(private val normal: View, private val show: View) : View.OnClickListener {
    override fun onClick(v: View) {
        normal.visibility = View.GONE
        show.visibility = View.VISIBLE
    }
}

/** The season picker: a dialog listing the series' seasons; a choice goes to the screen's ON_CLICK. */
class SeasonClickListener(private val activity: Description_series) : View.OnClickListener {
    override fun onClick(v: View) {
        val recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The screen is the SeasonDelicate that receives the choice; seasonList must already be
        // set, because !! throws on null.
        recyclerView.adapter = SeasonAdapter(activity, activity.seasonList!!, activity)
        activity.dialogBuilder.setView(recyclerView)
        activity.d = activity.dialogBuilder.show()
    }
}
