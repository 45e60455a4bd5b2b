package com.misalia.garymoviestore.modal

/** An episode of a season, stored under Series_Movie/<series id>/<season id>. */
data class Serie_Movie_Modal(var title: String = "", var streamingLink: String = "")
