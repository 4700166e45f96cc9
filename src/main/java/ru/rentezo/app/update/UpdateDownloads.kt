package ru.rentezo.app.update

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** SKELETON — filled by the updates issue. */
object UpdateDownloads {
    private val _progress = MutableStateFlow(UpdateProgress())
    val progress: StateFlow<UpdateProgress> = _progress
    fun start(context: Context, latest: Updater.Latest): Boolean = false
    fun resume(context: Context) {}
    fun readyToInstall(context: Context): Boolean = false
    fun installIntent(context: Context): Intent? = null
    fun shouldOfferAutomatically(context: Context): Boolean = false
    fun markOffered(context: Context) {}
}
