/*
 * Starts the launcher activity on the sample data and checks the catalogue lists that CM_MAIN
 * holds, the Home rows on screen, and the fragment that each bar button puts into the container.
 */
package com.misalia.mtestbychanmyae

import com.misalia.mtestbychanmyae.Libby.CM_MAIN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** The start: the catalogue is loaded, Home shows its rows, and the bar switches to Movies and Series. */
    @Test
    fun startLoadsTheCatalogueAndShowsHome() {
        val activity = startApp()
        // The !! fails when a list was never set.
        assertEquals(listOf(7, 6, 6, 6), listOf(CM_MAIN.MOVIES, CM_MAIN.SLIDES, CM_MAIN.SERIES, CM_MAIN.MANGAS).map { it!!.size })
        val screen = shownTexts(activity.window.decorView)
        // The screen's texts are the failure message, so a miss shows everything that was on
        // screen.
        assertTrue(screen.toString(), "Border Guard | Family Ties | Office Days | Steel Hands | Sea Route" in screen)
        assertTrue(screen.toString(), "Blade Moon | Star Cook | Ghost School | Sky Pirates | Red Garden" in screen)
        for ((button, screenClass) in listOf(R.id.btn_movies to MoviesFragment::class.java, R.id.btn_series to SeriesFragment::class.java)) {
            activity.findViewById<android.view.View>(button).performClick()
            idle()
            assertEquals(screenClass, activity.supportFragmentManager.findFragmentById(R.id.container)!!.javaClass)
        }
    }
}
