/*
 * Robolectric tests of the movie detail screen, together with top-level helpers that drive a
 * screen through its comment, like and report dialogs and then check what the database holds.
 * signIn makes a test member by setting CM_MAIN.USER. The tests launch Description with a movie
 * read from the database, tap buttons, let queued work run with idle(), and check texts, started
 * intents, toasts and stored records. signOut resets the member and the ad stub after each test.
 */
package com.misalia.mtestbychanmyae

import android.app.Activity
import android.app.Instrumentation
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.misalia.mtestbychanmyae.Libby.CM_MAIN
import com.misalia.mtestbychanmyae.Modal.All_Modal
import com.misalia.mtestbychanmyae.Modal.CommentModal
import com.misalia.mtestbychanmyae.Modal.ReportModal
import com.misalia.mtestbychanmyae.Modal.UserModal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

/**
 * Reads the movie stored under Movies/<id> and builds it the way the app does; !! fails the test
 * if that id has no record.
 */
fun movie(id: String) = read("Movies/$id").getValue(All_Modal::class.java)!!

fun signIn() {
    // Mya and u1 are the values the later checks expect: the comment's userName and the child key
    // under Likes.
    CM_MAIN.USER = UserModal("Mya", "u1")
}

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Types text into the last dialog's box and taps its button. */
fun send(button: Int, text: String) {
    val dialog = ShadowDialog.getLatestDialog()
    // Only the comment dialog's button uses et_message; every other button here, such as the
    // report dialog's, has its text in et_season_number_dialog.
    dialog.findViewById<EditText>(if (button == R.id.btn_send) R.id.et_message else R.id.et_season_number_dialog).setText(text)
    dialog.findViewById<View>(button).performClick()
    idle()
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** The comment dialog's list, on the comments of the screen's item; a guest cannot post, an empty message is not sent. */
fun openComments(activity: Activity, id: String): RecyclerView {
    activity.click(R.id.btn_comment)
    val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_comment)
    // This message is sent before signIn, so it must be refused with the sign-in toast.
    send(R.id.btn_send, "Hello")
    assertEquals("Sign in to comment", toast())
    signIn()
    send(R.id.btn_send, "")
    // The empty message sent after signing in adds nothing, so the list shows exactly as many
    // comments as are stored.
    assertEquals(read("comments/$id").childrenCount, list.adapter!!.itemCount.toLong())
    return list
}

/** Posts a member's comment and checks what is stored; returns what the list shows then. */
fun postComment(list: RecyclerView, id: String): String {
    send(R.id.btn_send, "Loved it")
    // single requires exactly one child key that starts with -, and it must be the comment just
    // posted.
    val stored = read("comments/$id").children.single { it.key!!.startsWith("-") }
    val comment = stored.getValue(CommentModal::class.java)!!
    // The stored date is copied into the expected value, because the next line only checks that it
    // is within a minute of now.
    assertEquals(CommentModal(stored.key!!, "Loved it", "Mya", comment.date), comment)
    assertTrue(System.currentTimeMillis() - comment.date < 60_000)
    return shownTexts(list).single()
}

/** A member likes the item, then takes the like back: the label and the icon follow. */
fun likeAndUnlike(activity: Activity, id: String, likes: Int) {
    // There are two rounds: with likes at 2, the first tap must show 3 Likes and ic_liked with u1
    // stored, and the second must show 2 Likes and ic_like with u1 gone.
    for ((liked, count, icon) in listOf(Triple(true, likes + 1, R.drawable.ic_liked), Triple(false, likes, R.drawable.ic_like))) {
        activity.click(R.id.btn_like)
        assertEquals(liked, read("Likes/$id").hasChild("u1"))
        assertTrue(activity.text(R.id.tv_like).startsWith("$count Likes"))
        assertEquals(icon, shadowOf(activity.findViewById<ImageView>(R.id.btn_like).drawable).createdFromResId)
    }
    // A closed screen leaves no listener on the likes.
    Instrumentation().callActivityOnDestroy(activity)
    assertEquals(0, listening())
}

/** An empty report stays in its dialog; a written one is stored with the item and closes it. */
fun report(activity: Activity, id: String, title: String) {
    activity.click(R.id.btn_report)
    val dialog = ShadowDialog.getLatestDialog()
    send(R.id.btn_report_dialog, "")
    assertTrue(dialog.isShowing)
    send(R.id.btn_report_dialog, "Wrong subtitles")
    // single requires reports to hold only this one record, so the stored data has no report
    // beforehand.
    val stored = read("reports").children.single()
    val report = stored.getValue(ReportModal::class.java)!!
    assertEquals(ReportModal(stored.key!!, "Wrong subtitles", title, id, report.date), report)
    assertFalse(dialog.isShowing)
    assertEquals("Report Send", toast())
}

@RunWith(RobolectricTestRunner::class)
class DescriptionTest {
    @After
    fun signOut() {
        // Resets the member and the no-fill ad stub so that neither carries over into the next
        // test.
        CM_MAIN.USER = null
        System.clearProperty("stub.ads")
    }

    /** A guest sees the movie's details, and plays through the interstitial to WatchVideo, which plays the link. */
    @Test
    fun detailsAndGuestPlay() {
        val activity = launch(Description::class.java, movie("m01"))
        assertEquals(
            listOf("Iron Road", "Iron Road", "Iron Road: a action movie.", "Translator : Aye Aye", "Encoder : Ko Zaw", "2 Likes | ", "2 Comments"),
            listOf(R.id.des_tv_name, R.id.des_tv_name2, R.id.des_tv_description, R.id.tv_translator, R.id.tv_encoder, R.id.tv_like, R.id.tv_comment)
                .map { activity.text(it) })
        activity.findViewById<View>(R.id.btn_play).performClick()
        val overlay = activity.findViewById<View>(R.id.adLoading_layout)
        assertEquals(View.VISIBLE, overlay.visibility)
        // While the ad overlay shows, nothing has been started yet; WatchVideo is started only
        // after idle() runs.
        assertNull(nextStarted())
        idle()
        assertEquals(View.GONE, overlay.visibility)
        val intent = nextStarted()!!
        assertEquals("https://example.com/video/m01.mp4", intent.getStringExtra("link"))

        // Builds WatchVideo with the same intent the screen sent, so the link travels to the
        // player through the extra.
        val player = Robolectric.buildActivity(WatchVideo::class.java, intent).setup().get()
        val video = shadowOf(player.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as VideoView)
        assertEquals("https://example.com/video/m01.mp4", video.videoURIString)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // With no ad to show, play goes straight on.
        System.setProperty("stub.ads", "nofill")
        activity.click(R.id.btn_play)
        assertEquals(View.GONE, overlay.visibility)
        assertEquals("https://example.com/video/m01.mp4", nextStarted()!!.getStringExtra("link"))
        activity.click(R.id.btn_back)
        assertTrue(activity.isFinishing)
    }

    /** A member plays straight, with no banner. */
    @Test
    fun memberPlaysStraight() {
        signIn()
        val activity = launch(Description::class.java, movie("m02"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
        activity.findViewById<View>(R.id.btn_play).performClick()
        // There is no idle() here: a member's play starts WatchVideo within the click itself.
        assertEquals("https://example.com/video/m02.mp4", nextStarted()!!.getStringExtra("link"))
    }

    /** Comments, likes and reports on a movie. */
    @Test
    fun commentLikeAndReport() {
        val activity = launch(Description::class.java, movie("m01"))
        val list = openComments(activity, "m01")
        assertEquals("Tun | Seen it twice | Mya | Great film", shownTexts(list).single())
        assertEquals("Mya | Loved it | Tun | Seen it twice | Mya | Great film", postComment(list, "m01"))

        CM_MAIN.USER = null
        activity.click(R.id.btn_like)
        assertEquals("Sign in to like", toast())
        assertEquals(2L, read("Likes/m01").childrenCount)
        signIn()
        // Likes are checked on a fresh screen for the same movie, which starts from 2 likes.
        likeAndUnlike(launch(Description::class.java, movie("m01")), "m01", 2)
        // The report goes through the first screen, which is still open.
        report(activity, "m01", "Iron Road")
    }

    /** A member's movie download is queued once granted, a bad link fails, a refusal is told. */
    @Test
    fun memberDownloads() {
        signIn()
        // This is the same movie record with an ftp link, which the download manager refuses,
        // giving the second case's message.
        val bad = movie("m03").apply { streamingLink = "ftp://example.com/m03.mp4" }
        for ((modal, grant, message) in listOf(
            Triple(movie("m02"), PERMISSION_GRANTED, "Downloading File"),
            Triple(bad, PERMISSION_GRANTED, "Unavailable Link Error!!Can only download HTTP/HTTPS URIs: ftp://example.com/m03.mp4"),
            Triple(movie("m02"), PERMISSION_DENIED, "permission dennie")
        )) {
            val activity = launch(Description::class.java, modal)
            activity.click(R.id.btn_download)
            // Each screen must ask with request code 101; the test then answers with the grant or
            // refusal of that case.
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(101, asked.requestCode)
            activity.onRequestPermissionsResult(101, asked.requestedPermissions, intArrayOf(grant))
            assertEquals(message, toast())
        }
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Of the three cases only the granted http link is queued, so exactly one request exists
        // among ids 0 to 9.
        val request = shadowOf((0L..9L).mapNotNull { manager.getRequest(it) }.single())
        assertEquals("Quiet Rain HD.mp4", request.title)
        assertEquals("https://example.com/video/m02.mp4", request.uri.toString())
        // The file is named after the title plus HD.mp4 and saved under the public Download
        // folder.
        assertTrue(request.destination.toString().endsWith("/Download/Quiet Rain HD.mp4"))
    }

    /** A guest's download gets the premium dialog; buy shows its other layout, close dismisses it, and later dialogs can be cancelled. */
    @Test
    fun guestGetsPremiumDialog() {
        val activity = launch(Description::class.java, movie("m02"))
        activity.click(R.id.btn_download)
        premiumDialog(activity)
    }
}

fun premiumDialog(activity: Activity) {
    val dialog = ShadowDialog.getLatestDialog()
    dialog.findViewById<View>(R.id.btn_buy).performClick()
    assertEquals(View.GONE, dialog.findViewById<View>(R.id.normal_layout).visibility)
    assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.showLayout).visibility)
    dialog.findViewById<View>(R.id.btn_close_dialog).performClick()
    assertFalse(dialog.isShowing)
    activity.click(R.id.btn_report)
    // The report dialog, built from the same builder, must be cancelable again after the premium
    // dialog turned that setting off.
    assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
}
