/*
 * Starts four one-shot database reads at launch, each filling one CM_MAIN list, and counts how
 * many have finished. Only the fourth to finish shows Home and makes the bottom bar visible. Each
 * bar button replaces the container's fragment with a new instance.
 */
package com.misalia.mtestbychanmyae

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.misalia.mtestbychanmyae.Libby.CM_MAIN
import com.misalia.mtestbychanmyae.Modal.All_Modal
import com.misalia.mtestbychanmyae.Modal.Manga_Modal

/** The launcher: loads the catalogue into CM_MAIN, then shows Home; its bar switches between Home, Movies and Series. */
class MainActivity : AppCompatActivity() {
    /**
     * Counts finished reads; the database callbacks arrive on the main thread, so the increment
     * needs no locking.
     */
    private var loaded = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        fetch("Movies", All_Modal::class.java) { CM_MAIN.MOVIES = it }
        fetch("Slides", All_Modal::class.java) { CM_MAIN.SLIDES = it }
        fetch("Series", All_Modal::class.java) { CM_MAIN.SERIES = it }
        fetch("Mangas", Manga_Modal::class.java) { CM_MAIN.MANGAS = it }
        findViewById<View>(R.id.btn_home).setOnClickListener { show(HomeFragment.newInstance()) }
        findViewById<View>(R.id.btn_movies).setOnClickListener { show(MoviesFragment.newInstance()) }
        findViewById<View>(R.id.btn_series).setOnClickListener { show(SeriesFragment.newInstance()) }
    }

    /** Reads one list; once all four are in, Home shows and the bar can be used. */
    private fun <T> fetch(path: String, type: Class<T>, store: (ArrayList<T>) -> Unit) {
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each child becomes one object of type through its no-argument constructor, in
                // the order the snapshot lists its children.
                store(snapshot.children.mapTo(ArrayList()) { it.getValue(type)!! })
                // The reads can finish in any order; the count reaches 4 only on the last one,
                // whichever list that is.
                if (++loaded == 4) {
                    show(HomeFragment.newInstance())
                    findViewById<View>(R.id.bar).visibility = View.VISIBLE
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * replace removes whatever fragment the container held, so only one screen shows at a time.
     */
    private fun show(fragment: Fragment) =
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
}
