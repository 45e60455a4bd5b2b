/*
 * Builds a home screen with an auto-advancing slider and four horizontal rows of movies, series
 * and manga, all filled from collections held on CM_MAIN. onCreateView inflates the layout and
 * finds the pager and the four RecyclerViews. onViewCreated then copies up to five items from each
 * collection into the fragment's own lists and hands each list to an adapter, with the fragment
 * itself passed in to receive clicks. Each click callback opens a detail activity with the tapped
 * item put in the intent under "modal". A Timer drives the slider by posting page changes through
 * a Handler, and it is cancelled in onDestroyView.
 */
package com.misalia.mtestbychanmyae

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.misalia.mtestbychanmyae.Adapter.Delicate
import com.misalia.mtestbychanmyae.Adapter.LatestMangaAdapter
import com.misalia.mtestbychanmyae.Adapter.LatestMovieAdapter
import com.misalia.mtestbychanmyae.Adapter.LatestSeriesAdapter
import com.misalia.mtestbychanmyae.Adapter.LatestSeriesDelicate
import com.misalia.mtestbychanmyae.Adapter.MangaDelicate
import com.misalia.mtestbychanmyae.Adapter.SliderPagerAdapter
import com.misalia.mtestbychanmyae.Libby.CM_MAIN
import com.misalia.mtestbychanmyae.Modal.All_Modal
import com.misalia.mtestbychanmyae.Modal.Manga_Modal
import java.util.Timer
import java.util.TimerTask

class HomeFragment : Fragment() , Delicate, LatestSeriesDelicate, MangaDelicate {

    private lateinit var main_view:View
    private lateinit var seriesListForLatest:ArrayList<All_Modal>
    private lateinit var mangaListForLatest:ArrayList<Manga_Modal>
    private lateinit var slideMovies:ArrayList<All_Modal>
    private lateinit var movieListForLatest:ArrayList<All_Modal>
    lateinit var s_pager:ViewPager
    lateinit var ls_recyclerView:RecyclerView
    lateinit var lmv_recyclerView:RecyclerView
    lateinit var lmg_recyclerView:RecyclerView
    lateinit var lrec_recyclerView:RecyclerView
    /**
     * Index of the next slide to show; only the update runnable reads and changes it.
     */
    var currentPage = 0
    /**
     * A cancelled Timer cannot schedule again, so onViewCreated creates a new one each time the
     * view is built.
     */
    lateinit var timer:Timer
    lateinit var handler: Handler
     lateinit var update: Runnable

    companion object{
        @JvmStatic
        fun newInstance():HomeFragment{
            return HomeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        main_view = inflater.inflate(R.layout.fragment_home, container, false)

        s_pager = main_view.findViewById(R.id.slider_pager)
        ls_recyclerView = main_view.findViewById(R.id.recyclerView_latest)
        lmv_recyclerView = main_view.findViewById(R.id.recyclerView_latest_movie)
        lmg_recyclerView = main_view.findViewById(R.id.recyclerView_latest_manga)
        lrec_recyclerView = main_view.findViewById(R.id.recyclerView_recomand)
        return main_view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lists are recreated with each new view, so a rebuilt view does not add items on top
        // of the previous view's lists.
        timer = Timer()
        handler = Handler()
        movieListForLatest = ArrayList()
        seriesListForLatest = ArrayList()
        mangaListForLatest = ArrayList()
        slideMovies = ArrayList()

        // The loop walks the whole collection but keeps only the first five in order: 12 movies
        // give items 0 to 4, and 3 movies give all 3. If MOVIES is null, !! throws a
        // NullPointerException.
        for (i in CM_MAIN.MOVIES!!)
        {
            if (movieListForLatest.size < 5)
            {
                movieListForLatest.add(i)
            }
        }

        // Slides are copied without the five-item cap.
        slideMovies.addAll(CM_MAIN.SLIDES!!)

        // movieListForLatest must be filled before these calls, since both movie adapters are built
        // on it.
        setUpSlider()
        setUpLatestMovies()
        setUpRecommendation()

        // Series and manga below use the same five-item cap as movies.
        for (j in CM_MAIN.SERIES!!)
        {
            if (seriesListForLatest.size < 5)
            {
                seriesListForLatest.add(j)
            }

        }
        setUpLatestSeries()

        for(k in CM_MAIN.MANGAS!!)
        {
            if (mangaListForLatest.size < 5)
            {
                mangaListForLatest.add(k)
            }
        }
        setUpLatestManga()

    }

    private fun setUpSlider()
    {
        // Replace the pager's private scroller with a custom one
        val field = ViewPager::class.java.getDeclaredField("mScroller")
        field.isAccessible = true
        val scroller = ViewPagerScroller(activity!!)
        field.set(s_pager, scroller)

        // The adapter is set after the scroller is swapped in.
        val mSliderPagerAdapter = SliderPagerAdapter(activity!!,slideMovies,this)
        s_pager.adapter = mSliderPagerAdapter
        update = Runnable {
            // Wraps by the number of slides. With 5 slides the pages run 0,1,2,3,4, then back to
            // 0. With no slides, size - 1 is -1, so the index stays at 0.
            if (currentPage > slideMovies.size -1)

            {
                currentPage = 0
            }
            // Post-increment passes the current index and then advances it, so showing page 4 of 5
            // leaves 5, and the next tick wraps to 0.
            s_pager.setCurrentItem(currentPage++,true)
        }
        // TimerTask.run executes on the Timer's own thread, so it posts update to the handler,
        // which runs on the main thread because it was created there. The first move comes after
        // 1000 ms, then one every 5000 ms.
        timer.schedule(object : TimerTask(){
            override fun run() {
                handler.post(update)
            }
        },1000,5000)
    }

    private fun setUpLatestSeries()
    {
        ls_recyclerView.setHasFixedSize(true)
        ls_recyclerView.layoutManager = LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false)
        val latestSeriesAdapter = LatestSeriesAdapter(activity!!,seriesListForLatest,this)
        ls_recyclerView.adapter = latestSeriesAdapter
    }

    private fun setUpLatestMovies()
    {
        lmv_recyclerView.setHasFixedSize(true)
        lmv_recyclerView.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false)
        val latestMovieAdapter = LatestMovieAdapter(activity!!,movieListForLatest,this)
        lmv_recyclerView.adapter = latestMovieAdapter
    }

    private fun setUpLatestManga()
    {
        lmg_recyclerView.setHasFixedSize(true)
        lmg_recyclerView.layoutManager = LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false)
        val latestMangaAdapter = LatestMangaAdapter(activity!!,mangaListForLatest,this)
        lmg_recyclerView.adapter = latestMangaAdapter
    }

    private fun setUpRecommendation()
    {
        lrec_recyclerView.setHasFixedSize(true)
        // reverseLayout true puts item 0 at the end side, so this row runs opposite to the
        // latest-movies row.
        val rec_lm = LinearLayoutManager(activity,RecyclerView.HORIZONTAL,true)
        lrec_recyclerView.layoutManager = rec_lm
        // This adapter shares the same list object as the latest-movies adapter, so both rows show
        // the same five movies.
        val recommendation_adapter = LatestMovieAdapter(activity!!,movieListForLatest,this)
        lrec_recyclerView.adapter = recommendation_adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops further slide ticks once the pager's view is gone.
        timer.cancel()
    }

    override fun ON_CLICK(position: Int, modal: All_Modal) {
        // putExtra with "modal" needs All_Modal to be Serializable or Parcelable for this overload
        // to compile.
        val intent = Intent(activity,Description::class.java)
        intent.putExtra("modal",modal)
        startActivity(intent)
    }

    override fun ON_LATEST_SERIES_CLICK(position: Int, modal: All_Modal) {
        // Series items are also All_Modal but open Description_series instead of Description.
        val intent = Intent(activity,Description_series::class.java)
        intent.putExtra("modal",modal)
        startActivity(intent)
    }

    override fun ON_CLICK_MANGA(position: Int, modal: Manga_Modal) {
        // Manga items use their own Manga_Modal type and open DescriptionManga.
        val intent = Intent(activity,DescriptionManga::class.java)
        intent.putExtra("modal",modal)
        startActivity(intent)
    }
}
