/*
 * Helpers that every test here shares. launch clears the database singleton so that the next
 * getInstance reads the sample data again, then builds the activity with the item under the extra
 * modal. read, nextStarted, idle and shownTexts let a test look at the database, the started
 * intents, the main looper and the screen. The stubs deliver their callbacks through posts to the
 * main looper, so a helper that waits for one, as read does, must run idle before using the
 * result.
 */
package com.misalia.mtestbychanmyae

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): Robolectric, the app's host here, starts the launcher activity on the sample data,
 * lets the main looper run and prints the texts that the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = startApp()
        println(shownTexts(activity.window.decorView).joinToString("\n"))
    }
}

/** The host's part: Robolectric creates no content providers, and Picasso needs its own; then the launcher runs. */
fun startApp(): MainActivity = launch(MainActivity::class.java, null)

/**
 * Starts an activity as the app does, with the item under the extra "modal", on a fresh copy of the sample
 * data; then (if settle) the activity is set up and the main looper runs, else it is only created.
 */
fun <T : Activity> launch(type: Class<T>, modal: Parcelable?, settle: Boolean = true): T {
    // The next getInstance then reads the JSON file again, so writes from an earlier launch or
    // test are gone.
    FirebaseDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val intent = Intent(RuntimeEnvironment.getApplication(), type).putExtra("modal", modal)
    // create alone runs only onCreate and leaves posted work waiting on the looper.
    if (!settle) return Robolectric.buildActivity(type, intent).create().get()
    // setup takes the activity through create, start, postCreate, resume and visible.
    val activity = Robolectric.buildActivity(type, intent).setup().get()
    idle()
    return activity
}

fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** What the database holds at path now. */
fun read(path: String): DataSnapshot {
    var read: DataSnapshot? = null
    // The snapshot is posted to the main looper, so read stays null until the idle below; a path
    // with no value still gives a snapshot, of null.
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { read = snapshot }
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return read!!
}

/** How many lasting listeners the database holds. */
fun listening() =
    (FirebaseDatabase::class.java.getDeclaredField("valueListeners").apply { isAccessible = true }.get(FirebaseDatabase.getInstance()) as List<*>).size

/**
 * Runs the tasks posted to the main looper that are due now, which is where the stubs deliver
 * their callbacks.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The texts of the shown text views under view, in layout order; a list's or a pager's on one line. */
fun shownTexts(view: View): List<String> = when {
    // isShown is false for a view that is hidden itself or lies under a hidden parent, so its
    // whole subtree is skipped.
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    // All the rows become one string, so two episode rows read Episode 1 | Play | Download |
    // Episode 2 | Play | Download.
    view is RecyclerView || view is ViewPager ->
        listOf((0 until (view as ViewGroup).childCount).flatMap { shownTexts(view.getChildAt(it)) }.joinToString(" | "))
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}
