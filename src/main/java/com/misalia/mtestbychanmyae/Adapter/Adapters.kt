/*
 * Turns lists of catalogue items, comments, seasons and episodes into rows for RecyclerViews and
 * into pages for the slider. RowAdapter does the RecyclerView work once: it inflates the given
 * layout for each row and hands the row's view, position and item to a bind function. That
 * function fills the views and sends taps to one of the Delicate callbacks. Every thumbnail row
 * and slider page goes through bindThumb, so they all use the item_movie layout and differ only in
 * which callback method a tap calls.
 */
package com.misalia.mtestbychanmyae.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.misalia.garymoviestore.modal.Serie_Movie_Modal
import com.misalia.mtestbychanmyae.Modal.All_Modal
import com.misalia.mtestbychanmyae.Modal.CommentModal
import com.misalia.mtestbychanmyae.Modal.Manga_Modal
import com.misalia.mtestbychanmyae.Modal.Serie_Season_Modal
import com.misalia.mtestbychanmyae.R
import com.squareup.picasso.Picasso

/** Shows each item of a list in a row of the given layout; bind fills the row and sets its taps. */
open class RowAdapter<T>(
    private val context: Context,
    private val list: List<T>,
    private val layout: Int,
    private val bind: (View, Int, T) -> Unit
) : RecyclerView.Adapter<RowAdapter.Holder>() {
    /**
     * Holds no view references, so bind looks its views up by id on every bind.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Passing the parent gives the row its layout params, and false leaves attaching the row to
     * the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(layout, parent, false))

    /**
     * A recycled row gets its texts and listeners set again here, so a tap reports the item most
     * recently bound to that row.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) = bind(holder.itemView, position, list[position])

    override fun getItemCount() = list.size
}

/** Fills an item_movie view with a picture and a title; a tap on it calls click. */
fun bindThumb(view: View, thumbnail: String, title: String, click: () -> Unit) {
    // Picasso loads the picture in the background and sets it on the image view when it arrives.
    Picasso.get().load(thumbnail).into(view.findViewById<ImageView>(R.id.item_img))
    view.findViewById<TextView>(R.id.item_title).text = title
    // Setting the listener replaces the one left from the row's previous item.
    view.setOnClickListener { click() }
}

class MovieAdapter(context: Context, list: List<All_Modal>, delicate: Delicate) : RowAdapter<All_Modal>(
    context, list, R.layout.item_movie, { v, p, m -> bindThumb(v, m.thumbnail, m.title) { delicate.ON_CLICK(p, m) } })

/** Home's rows of movies are built the same way as the Movies grid. */
typealias LatestMovieAdapter = MovieAdapter

class SeriesAdapter(context: Context, list: List<All_Modal>, delicate: SeriesDelicate) : RowAdapter<All_Modal>(
    context, list, R.layout.item_movie, { v, p, m -> bindThumb(v, m.thumbnail, m.title) { delicate.ON_CLICK(p, m) } })

/**
 * Uses the same row as the other thumbnail adapters, but a tap goes to ON_LATEST_SERIES_CLICK
 * instead of ON_CLICK.
 */
class LatestSeriesAdapter(context: Context, list: List<All_Modal>, delicate: LatestSeriesDelicate) : RowAdapter<All_Modal>(
    context, list, R.layout.item_movie,
    { v, p, m -> bindThumb(v, m.thumbnail, m.title) { delicate.ON_LATEST_SERIES_CLICK(p, m) } })

class LatestMangaAdapter(context: Context, list: List<Manga_Modal>, delicate: MangaDelicate) : RowAdapter<Manga_Modal>(
    context, list, R.layout.item_movie, { v, p, m -> bindThumb(v, m.thumbnail, m.title) { delicate.ON_CLICK_MANGA(p, m) } })

/** A comment row: the user's name over the message. */
class CommentAdapter(context: Context, list: List<CommentModal>, delicate: Comment_Delicate) : RowAdapter<CommentModal>(
    context, list, android.R.layout.simple_list_item_2, { v, p, m ->
        v.findViewById<TextView>(android.R.id.text1).text = m.userName
        v.findViewById<TextView>(android.R.id.text2).text = m.message
        v.setOnClickListener { delicate.ON_CLICK(p, m) }
    })

/** The season picker's rows. */
class SeasonAdapter(context: Context, list: List<Serie_Season_Modal>, delicate: SeasonDelicate) : RowAdapter<Serie_Season_Modal>(
    context, list, android.R.layout.simple_list_item_1, { v, p, m ->
        v.findViewById<TextView>(android.R.id.text1).text = m.title
        v.setOnClickListener { delicate.ON_CLICK(p, m) }
    })

/** An episode row: its title, a play and a download control. */
class EpisodeAdapter(context: Context, list: List<Serie_Movie_Modal>, delicate: EpisodeDelicate) : RowAdapter<Serie_Movie_Modal>(
    context, list, R.layout.item_episode, { v, p, m ->
        v.findViewById<TextView>(R.id.tv_ep_title).text = m.title
        // The row itself gets no listener; only these two controls react, each with the row's
        // position and episode.
        v.findViewById<View>(R.id.btn_ep_play).setOnClickListener { delicate.ON_PLAY_CLICK(p, m) }
        v.findViewById<View>(R.id.btn_ep_download).setOnClickListener { delicate.ON_DOWNLOAD_CLICK(p, m) }
    })

/** The slider's pages: a picture and a title each; a tap goes to the Delicate. */
class SliderPagerAdapter(private val context: Context, private val list: List<All_Modal>, private val delicate: Delicate) :
    PagerAdapter() {
    override fun getCount() = list.size

    // instantiateItem returns the page view itself as the pager's key, so a page matches its key
    // only when both are the same object.
    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.item_movie, container, false)
        val modal = list[position]
        // position is captured when the page is built, so a tap reports the slide that this page
        // was built for.
        bindThumb(view, modal.thumbnail, modal.title) { delicate.ON_CLICK(position, modal) }
        container.addView(view)
        return view
    }

    // The key is the view that instantiateItem added, so the cast holds and that same view is
    // removed from the container.
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
}
