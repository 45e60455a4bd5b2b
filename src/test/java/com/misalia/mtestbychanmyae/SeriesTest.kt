/*
 * Runs the series screen, Description_series, under Robolectric on series s01 of the sample data,
 * as a guest and as a member. choose opens the season picker, finds its list inside the dialog's
 * window and taps one season. The tests then tap the Play and Download buttons inside rows of the
 * episode list. A guest's play waits on the interstitial, which stub.ads=nofill makes fail; a
 * member's download passes through the permission request to the download manager. The @After hook
 * resets the static signed-in user and that property.
 */
package com.misalia.mtestbychanmyae

import android.content.Context
import android.app.DownloadManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.misalia.mtestbychanmyae.Libby.CM_MAIN
import com.misalia.mtestbychanmyae.Modal.All_Modal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    @After
    fun signOut() {
        CM_MAIN.USER = null
        System.clearProperty("stub.ads")
    }

    private fun open(): Description_series = launch(Description_series::class.java, read("Series/s01").getValue(All_Modal::class.java))

    /** Picks a season in the picker and returns the episode list. */
    private fun choose(activity: Description_series, season: Int): RecyclerView {
        activity.click(R.id.choose_season)
        // The picker is a dialog, so its list lives under the dialog's window, not under the
        // activity's views.
        val dialog = ShadowDialog.getLatestDialog()
        val seasons = recyclerIn(dialog.window!!.decorView)!!
        assertEquals("Season 1 | Season 2", shownTexts(seasons).single())
        // season is an adapter position counted from 0, so 1 picks Season 2.
        seasons.findViewHolderForAdapterPosition(season)!!.itemView.performClick()
        idle()
        assertFalse(dialog.isShowing)
        return activity.findViewById(R.id.recycler_ep)
    }

    /**
     * Checks view itself, then its children in order, depth first, and gives the first
     * RecyclerView found, or null when there is none.
     */
    private fun recyclerIn(view: View): RecyclerView? = view as? RecyclerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { recyclerIn(group.getChildAt(it)) } }

    private fun tapEpisode(episodes: RecyclerView, position: Int, button: Int) {
        // Only rows that are laid out have a view holder; the !! fails for a position that is not.
        episodes.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(button).performClick()
    }

    /** For a guest: the series' details, a season's episodes, play through the ad or with none, and the premium dialog. */
    @Test
    fun guestSeasonsAndEpisodes() {
        val activity = open()
        assertEquals(listOf("Border Guard", "Translator : Aye Aye", "0 Likes | ", "0 Comments"),
            listOf(R.id.des_tv_name2, R.id.tv_translator, R.id.tv_like, R.id.tv_comment).map { activity.text(it) })
        val episodes = choose(activity, 1)
        assertEquals("Season 2", activity.text(R.id.choose_season))
        assertEquals("Episode 1 | Play | Download", shownTexts(episodes).single())
        tapEpisode(episodes, 0, R.id.btn_ep_play)
        // The overlay shows while the interstitial loads; idle then runs its posted load and show,
        // after which the episode's link is started.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adLoading_layout).visibility)
        idle()
        assertEquals("https://example.com/video/s01-2-1.mp4", nextStarted()!!.getStringExtra("link"))
        System.setProperty("stub.ads", "nofill")
        tapEpisode(episodes, 0, R.id.btn_ep_play)
        idle()
        // With the load failing, the overlay is gone and the link is started anyway.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adLoading_layout).visibility)
        assertEquals("https://example.com/video/s01-2-1.mp4", nextStarted()!!.getStringExtra("link"))
        tapEpisode(episodes, 0, R.id.btn_ep_download)
        premiumDialog(activity)
    }

    /** For a member, an episode plays straight and its download is queued. */
    @Test
    fun memberPlaysAndDownloadsAnEpisode() {
        signIn()
        val activity = open()
        val episodes = choose(activity, 0)
        assertEquals("Episode 1 | Play | Download | Episode 2 | Play | Download", shownTexts(episodes).single())
        tapEpisode(episodes, 1, R.id.btn_ep_play)
        assertEquals("https://example.com/video/s01-1-2.mp4", nextStarted()!!.getStringExtra("link"))
        tapEpisode(episodes, 1, R.id.btn_ep_download)
        // Robolectric grants nothing by itself, so the test answers the recorded request as
        // granted, with its own request code and permissions.
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals("Downloading File", toast())
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The shadow keeps requests by id; scanning ids 0 to 9 expects exactly one queued request.
        val request = shadowOf((0L..9L).mapNotNull { manager.getRequest(it) }.single())
        assertEquals("Border Guard HD.mp4", request.title)
        assertEquals("https://example.com/video/s01-1-2.mp4", request.uri.toString())
    }

    /** Comments, likes and reports through the series screen's own storeComment, likeProcess and storeReports. */
    @Test
    fun commentLikeAndReport() {
        val activity = open()
        val list = openComments(activity, "s01")
        assertEquals("Mya | Loved it", postComment(list, "s01"))
        // open reads the sample data afresh, so the comment just posted is absent here.
        likeAndUnlike(open(), "s01", 0)
        report(activity, "s01", "Border Guard")
    }
}
