/*
 * Plain data records that are read from and written to the database; All_Modal and Manga_Modal are
 * Parcelable, so a screen can pass one to the next in an Intent extra.
 */
package com.misalia.mtestbychanmyae.Modal

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

// Every field has a default, so the database can build each class from its no-argument constructor.

/** A movie, a slide or a series of the catalogue. */
@Parcelize
data class All_Modal(
    var id: String = "",
    var title: String = "",
    var thumbnail: String = "",
    var description: String = "",
    var translator_name: String = "",
    var encoder_name: String = "",
    var streamingLink: String = "",
    var categories: String = ""
) : Parcelable

/**
 * A manga of the catalogue, loaded into the Mangas list and passed between screens the same way as
 * All_Modal.
 */
@Parcelize
data class Manga_Modal(
    var id: String = "",
    var title: String = "",
    var thumbnail: String = "",
    var description: String = "",
    var pdfFile: String = ""
) : Parcelable

/** A comment stored under comments/<item id>; date is the time it was written, in milliseconds. */
data class CommentModal(var id: String = "", var message: String = "", var userName: String = "", var date: Long = 0)

/** A report stored under reports, naming the title and id of the item that it is about. */
data class ReportModal(var id: String = "", var report: String = "", var title: String = "", var itemId: String = "", var date: Long = 0)

/**
 * A season of a series; SeasonAdapter shows its title.
 */
data class Serie_Season_Modal(var id: String = "", var title: String = "")

/** The signed-in member behind CM_MAIN.USER. */
data class UserModal(var userName: String = "", var uid: String = "")
