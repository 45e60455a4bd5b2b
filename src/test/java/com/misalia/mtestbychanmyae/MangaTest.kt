/*
 * Runs the manga screens under Robolectric on a fresh copy of the sample data. Each test reads a
 * manga from Mangas/<id>, launches DescriptionManga or MangaView with it, taps views and checks
 * texts, toasts and the intents the screens start. The interstitial here reports its load only on
 * a main-looper turn, and reports a failure while the system property stub.ads is nofill.
 * CM_MAIN.USER and that property are static and outlive a test, so the @After hook resets both.
 */
package com.misalia.mtestbychanmyae

import android.view.View
import com.misalia.mtestbychanmyae.Libby.CM_MAIN
import com.misalia.mtestbychanmyae.Modal.Manga_Modal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MangaTest {
    @After
    fun signOut() {
        CM_MAIN.USER = null
        System.clearProperty("stub.ads")
    }

    /**
     * Maps the node onto Manga_Modal through the stubbed FirebaseDatabase's field mapper; the !!
     * fails the test when the id has no node.
     */
    private fun manga(id: String) = read("Mangas/$id").getValue(Manga_Modal::class.java)!!

    /** A guest sees the manga's details; read waits for the interstitial, then opens MangaView once it closes, or straight when no ad loads. */
    @Test
    fun guestReadsAfterTheAd() {
        // The activity is only created and no looper turn runs, so the ad's load is not yet
        // reported when read is tapped, and the wait toast follows.
        val activity = launch(DescriptionManga::class.java, manga("g02"), settle = false)
        activity.findViewById<View>(R.id.btn_read).performClick()
        assertEquals("Please Wait 3 sec and try again...", toast())
        idle()
        assertEquals(listOf("Star Cook", "Star Cook: a manga.", "0 Likes | ", "0 Comments"),
            listOf(R.id.des_tv_name, R.id.des_tv_description, R.id.tv_like, R.id.tv_comment).map { activity.text(it) })
        assertNull(nextStarted())
        activity.click(R.id.btn_read)
        // nextStarted takes the oldest intent not yet taken, so this sees only what the second tap
        // started.
        val intent = nextStarted()!!
        assertEquals(MangaView::class.java.name, intent.component!!.className)
        assertEquals("Star Cook", intent.getParcelableExtra<Manga_Modal>("modal")!!.title)
        // From here the ad fails to load, so the fresh screen below opens MangaView with no ad to
        // wait for.
        System.setProperty("stub.ads", "nofill")
        launch(DescriptionManga::class.java, manga("g02")).click(R.id.btn_read)
        assertEquals(MangaView::class.java.name, nextStarted()!!.component!!.className)
    }

    /** For a member, read opens MangaView straight, with no banner. */
    @Test
    fun memberReadsStraight() {
        signIn()
        val activity = launch(DescriptionManga::class.java, manga("g02"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
        activity.findViewById<View>(R.id.btn_read).performClick()
        assertEquals("Star Cook", nextStarted()!!.getParcelableExtra<Manga_Modal>("modal")!!.title)
    }

    /** The reader: the sample PDF loads and the label hides; a missing file is told and the label stays; back closes. */
    @Test
    fun readerLoadsThePdf() {
        val reader = launch(MangaView::class.java, manga("g01"))
        assertEquals(View.GONE, reader.findViewById<View>(R.id.tvLoading).visibility)
        // Built here with a file the storage folder lacks; the toast carries the storage stub's
        // message, No file at PDFs/missing.pdf.
        val missing = launch(MangaView::class.java, Manga_Modal("g09", "Lost", "x", "", "missing.pdf"))
        assertEquals("Fail No file at PDFs/missing.pdf", toast())
        assertEquals(View.VISIBLE, missing.findViewById<View>(R.id.tvLoading).visibility)
        missing.click(R.id.btn_back)
        assertTrue(missing.isFinishing)
    }

    /** Comments, likes and reports through the manga screen's own storeComment, likeProcess and storeReports. */
    @Test
    fun commentLikeAndReport() {
        val activity = launch(DescriptionManga::class.java, manga("g01"))
        val list = openComments(activity, "g01")
        assertEquals("Mya | Loved it", postComment(list, "g01"))
        // This launch reads the sample data afresh, so the comment just posted is absent from it.
        likeAndUnlike(launch(DescriptionManga::class.java, manga("g01")), "g01", 0)
        report(activity, "g01", "Blade Moon")
    }
}
