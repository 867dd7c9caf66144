package com.galrolin.iptv

/** Ein Profil mit ID, Name und Farbe. */
data class Profile(val id: String, val name: String, val color: Long)
