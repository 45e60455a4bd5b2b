/*
 * Process-wide shared state: each list stays null until its database read finishes, and USER stays
 * null for a guest, which is how the listeners tell members from guests.
 */
package com.misalia.mtestbychanmyae.Libby

import com.misalia.mtestbychanmyae.Modal.All_Modal
import com.misalia.mtestbychanmyae.Modal.Manga_Modal
import com.misalia.mtestbychanmyae.Modal.UserModal

/** The catalogue that MainActivity loads at the start, and the signed-in member (null for a guest). */
object CM_MAIN {
    var MOVIES: ArrayList<All_Modal>? = null
    var SLIDES: ArrayList<All_Modal>? = null
    var SERIES: ArrayList<All_Modal>? = null
    var MANGAS: ArrayList<Manga_Modal>? = null
    var USER: UserModal? = null
}
