/*
 * Shows the series entries held in CM_MAIN.SERIES the same way as the movie screen. onCreateView
 * finds the grid and spinner, onViewCreated wires the spinner, and each selection filters SERIES
 * by category into a fresh list, shown in three columns by a new SeriesAdapter. Taps come back
 * through the SeriesDelicate callback to ON_CLICK, which opens Description_series with the tapped
 * entry.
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

import com.misalia.mtestbychanmyae.Adapter.SeriesAdapter
import com.misalia.mtestbychanmyae.Adapter.SeriesDelicate
import com.misalia.mtestbychanmyae.Libby.CM_MAIN
import com.misalia.mtestbychanmyae.Modal.All_Modal

class SeriesFragment : Fragment(),SeriesDelicate{

    lateinit var main_view:View
    lateinit var recyclerView: RecyclerView
    lateinit var spinner:Spinner
    lateinit var seriesList:ArrayList<All_Modal>

    /**
     * These are the same labels as on the movie screen; the position the spinner reports is an
     * index into this array.
     */
    var categories = arrayOf("All", "Action", "Drama", "Super Nature", "Comedy", "Adventure", "Thriller", "Sic-Fic", "Sport", "Hentai")


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        main_view = inflater.inflate(R.layout.fragment_series, container, false)
        recyclerView = main_view.findViewById(R.id.recycler_series)
        // The series layout must hold a spinner under the id spinner_movie_cat, the same id the
        // movie layout uses.
        spinner = main_view.findViewById(R.id.spinner_movie_cat)
        return main_view
    }

    private fun setUpSpinner() {
        // The activity!! throws if the fragment is not attached when the spinner is set up.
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

                // For All the whole SERIES list is copied, and setUpRecycler runs only if the copy
                // has items; with none, the grid keeps what it showed before.
                if (categories[position].equals("All", ignoreCase = true)) {
                    seriesList = ArrayList()
                    // The !! throws if CM_MAIN.SERIES is still null when a selection arrives.
                    seriesList.addAll(CM_MAIN.SERIES!!)
                    if (seriesList.isNotEmpty()) {
                        setUpRecycler(seriesList)
                    }
                } else {
                    seriesList = ArrayList()
                    for (series in CM_MAIN.SERIES!!) {
                        // The compare ignores case, so picking Comedy keeps a series whose
                        // categories is COMEDY; the list may end up empty and is still shown.
                        if (series.categories.equals(
                                categories[position],
                                ignoreCase = true
                            )
                        ) {
                            seriesList.add(series)
                        }
                    }
                    setUpRecycler(seriesList)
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
        recyclerView.layoutManager = GridLayoutManager(activity, 3)
        // The adapter is a local value, so only the RecyclerView keeps hold of it; each call puts
        // in a new one.
        val adapter = SeriesAdapter(activity!!, list,this)
        recyclerView.adapter = adapter
    }

    companion object{
        @JvmStatic
        fun newInstance() = SeriesFragment()
    }

    override fun ON_CLICK(position: Int, modal: All_Modal) {
        // The entry travels as the extra named modal, so Description_series must read that key.
        val intent=Intent(activity,Description_series::class.java)
        intent.putExtra("modal",modal)
        startActivity(intent)
    }

}
