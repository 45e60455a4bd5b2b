/*
 * Shows the movie entries held in CM_MAIN.MOVIES as a three-column grid, narrowed by the category
 * picked in a spinner. onCreateView finds the grid and spinner, onViewCreated then wires the
 * spinner, and every selection builds a fresh list and a fresh MovieAdapter. A tap comes back
 * through the Delicate callback to ON_CLICK, which opens Description with the tapped entry.
 */
package com.misalia.mtestbychanmyae

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.misalia.mtestbychanmyae.Adapter.Delicate
import com.misalia.mtestbychanmyae.Adapter.MovieAdapter
import com.misalia.mtestbychanmyae.Libby.CM_MAIN
import com.misalia.mtestbychanmyae.Modal.All_Modal

class MoviesFragment : Fragment(),Delicate {
    /**
     * Holds the adapter now bound to the grid; setUpRecycler replaces it on each selection.
     */
    private var adapter: MovieAdapter? = null

    lateinit var main_view:View
    lateinit var recyclerView: RecyclerView
    lateinit var spinner: Spinner
    lateinit var movieList: ArrayList<All_Modal>
    /**
     * The spinner shows these labels and passes back an index into this array; every label except
     * All is compared with an entry's categories text.
     */
    var categories = arrayOf("All", "Action", "Drama", "Super Nature", "Comedy", "Adventure", "Thriller", "Sic-Fic", "Sport", "Hentai")


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        main_view = inflater.inflate(R.layout.fragment_movies, container, false)
        // These lateinit views must be set here, because onViewCreated runs afterwards and
        // setUpSpinner reads spinner.
        recyclerView = main_view.findViewById(R.id.recycler_movie)
        spinner = main_view.findViewById(R.id.spinner_movie_cat)
        return main_view
    }

    private fun setUpSpinner() {
        val spinnerAdapter = ArrayAdapter(
            activity!!,
            android.R.layout.simple_spinner_item,
            categories
        )
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = spinnerAdapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // All copies every movie, but the grid is rebuilt only when there is at least one,
                // so an empty source leaves the current grid in place.
                if (categories[position].equals("All",ignoreCase = true)){
                    movieList = ArrayList()
                    // The !! throws if CM_MAIN.MOVIES is still null when a selection arrives.
                    movieList.addAll(CM_MAIN.MOVIES!!)
                    if (movieList.isNotEmpty()) {
                        setUpRecycler(movieList)
                    }
                }
                else{
                    movieList = ArrayList()
                    for (all_modal in CM_MAIN.MOVIES!!) {
                        // The match ignores case, so picking Drama keeps an entry whose categories
                        // is drama; an empty result still rebuilds the grid, which then shows
                        // nothing.
                        if (all_modal.categories.equals(categories[position],ignoreCase = true)) {
                            movieList.add(all_modal)
                        }
                    }
                    setUpRecycler(movieList)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpSpinner()
    }

    private fun setUpRecycler(list: ArrayList<All_Modal>) {
        recyclerView.setHasFixedSize(true)
        // Each call puts in a new three-column layout manager and adapter in place of the previous
        // ones.
        recyclerView.layoutManager = GridLayoutManager(activity, 3)
        adapter = MovieAdapter(activity!!,list,this)
        recyclerView.adapter = adapter
    }

    companion object {
        @JvmStatic
        fun newInstance() = MoviesFragment()
    }

    override fun ON_CLICK(position: Int, modal: All_Modal) {
        val intent=Intent(activity,Description::class.java)
        // putExtra accepts the entry only because All_Modal is Serializable or Parcelable; the
        // receiving screen must read it under the key modal.
        intent.putExtra("modal",modal)
        startActivity(intent)
    }
}
