/*
 * Robolectric tests that open Home, Movies or Series through the bottom bar, check what the lists
 * show, and check which screen a tap opens and with which item. Every call of show starts the app
 * again with startApp, so each screen is checked against a newly loaded catalogue.
 */
package com.misalia.mtestbychanmyae

import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.misalia.mtestbychanmyae.Modal.All_Modal
import com.misalia.mtestbychanmyae.Modal.Manga_Modal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private fun tap(recycler: RecyclerView, position: Int) {
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Returns the fragment that the tapped bar button put in the container, once idle() has run.
     */
    private fun show(barButton: Int): Fragment {
        val activity = startApp()
        activity.findViewById<android.view.View>(barButton).performClick()
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.container)!!
    }

    /** Home: the slider pages by itself, the rows hold the first five, and a tap opens the matching screen. */
    @Test
    fun homeRowsAndTaps() {
        val home = show(R.id.btn_home) as HomeFragment
        assertEquals(6, home.s_pager.adapter!!.count)
        home.update.run()
        home.update.run()
        assertEquals(1, home.s_pager.currentItem)
        val movies = "Iron Road | Quiet Rain | Last Run | Funny Bones | Night Call"
        assertEquals(movies, shownTexts(home.lmv_recyclerView).single())
        assertEquals(movies, shownTexts(home.lrec_recyclerView).single())
        val first = home.lrec_recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
        val last = home.lrec_recyclerView.findViewHolderForAdapterPosition(4)!!.itemView
        // The first item's x is greater than the last item's, so this row lays its items out from
        // the right.
        assertTrue(first.x > last.x)
        assertEquals("Border Guard | Family Ties | Office Days | Steel Hands | Sea Route", shownTexts(home.ls_recyclerView).single())
        assertEquals("Blade Moon | Star Cook | Ghost School | Sky Pirates | Red Garden", shownTexts(home.lmg_recyclerView).single())

        home.s_pager.getChildAt(0).performClick()
        assertEquals(Description::class.java.name, nextStarted()!!.component!!.className)
        // Position 1 is the second title of the row above, Quiet Rain; in the same way, position 2
        // of the series row is Office Days and position 3 of the manga row is Sky Pirates.
        tap(home.lmv_recyclerView, 1)
        assertEquals("Quiet Rain", nextStarted()!!.getParcelableExtra<All_Modal>("modal")!!.title)
        tap(home.ls_recyclerView, 2)
        val series = nextStarted()!!
        assertEquals(Description_series::class.java.name, series.component!!.className)
        assertEquals("Office Days", series.getParcelableExtra<All_Modal>("modal")!!.title)
        tap(home.lmg_recyclerView, 3)
        val manga = nextStarted()!!
        assertEquals(DescriptionManga::class.java.name, manga.component!!.className)
        assertEquals("Sky Pirates", manga.getParcelableExtra<Manga_Modal>("modal")!!.title)
    }

    /** Picks a category label in the screen's spinner and returns the grid's titles. */
    private fun pick(screen: Fragment, label: String): String {
        val spinner = screen.view!!.findViewById<Spinner>(R.id.spinner_movie_cat)
        // first throws if no spinner entry equals the label, so a misspelt category fails the test
        // here.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == label })
        idle()
        return shownTexts(grid(screen)).single()
    }

    private fun grid(screen: Fragment): RecyclerView = screen.view!!.findViewById(if (screen is MoviesFragment) R.id.recycler_movie else R.id.recycler_series)

    /** Movies and Series: "All", a category with matches and one without, then a tap opens the screen's details. */
    @Test
    fun moviesAndSeriesFilterByCategory() {
        // Movies and Series run the same checks; each triple gives the bar button, the unfiltered
        // item count and the expected Action titles.
        for ((button, all, action) in listOf(
            Triple(R.id.btn_movies, 7, "Iron Road | Last Run"),
            Triple(R.id.btn_series, 6, "Border Guard | Steel Hands")
        )) {
            val screen = show(button)
            assertEquals(all, grid(screen).adapter!!.itemCount)
            // A category that no item has leaves the grid empty.
            assertEquals("", pick(screen, "Super Nature"))
            assertEquals(action, pick(screen, "Action"))
            tap(grid(screen), 1)
            val intent = nextStarted()!!
            val detail = if (screen is MoviesFragment) Description::class.java else Description_series::class.java
            assertEquals(detail.name, intent.component!!.className)
            // Tapping position 1 opens the second Action title: for Movies, "Iron Road | Last Run"
            // gives Last Run, and for Series it gives Steel Hands.
            assertEquals(action.substringAfter(" | "), intent.getParcelableExtra<All_Modal>("modal")!!.title)
        }
    }
}
