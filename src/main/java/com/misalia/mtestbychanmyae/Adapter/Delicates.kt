/*
 * Declares one callback interface for each kind of list, each taking the tapped row's position and
 * item; the screens implement them and pass themselves to the adapters.
 */
package com.misalia.mtestbychanmyae.Adapter

import com.misalia.garymoviestore.modal.Serie_Movie_Modal
import com.misalia.mtestbychanmyae.Modal.All_Modal
import com.misalia.mtestbychanmyae.Modal.CommentModal
import com.misalia.mtestbychanmyae.Modal.Manga_Modal
import com.misalia.mtestbychanmyae.Modal.Serie_Season_Modal

// The callbacks through which the adapters hand a tap on a row to their screen.

interface Delicate {
    fun ON_CLICK(position: Int, modal: All_Modal)
}

interface SeriesDelicate {
    fun ON_CLICK(position: Int, modal: All_Modal)
}

interface LatestSeriesDelicate {
    fun ON_LATEST_SERIES_CLICK(position: Int, modal: All_Modal)
}

interface MangaDelicate {
    fun ON_CLICK_MANGA(position: Int, modal: Manga_Modal)
}

interface Comment_Delicate {
    fun ON_CLICK(position: Int, modal: CommentModal)
}

interface SeasonDelicate {
    fun ON_CLICK(position: Int, modal: Serie_Season_Modal)
}

interface EpisodeDelicate {
    /**
     * Episodes are the only rows with two callbacks, one for the play control and one for the
     * download control.
     */
    fun ON_PLAY_CLICK(position: Int, modal: Serie_Movie_Modal)
    fun ON_DOWNLOAD_CLICK(position: Int, modal: Serie_Movie_Modal)
}
