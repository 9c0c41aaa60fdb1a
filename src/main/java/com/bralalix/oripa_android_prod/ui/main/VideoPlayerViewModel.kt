/*
 * Hands a video player screen the application-wide VideoCacheRepository, forwarding download
 * requests and returning that repository's shared download-state LiveData.
 */
package com.bralalix.oripa_android_prod.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.bralalix.oripa_android_prod.OripaApplication
import com.bralalix.oripa_android_prod.network.rest.Resource
import java.io.File

class VideoPlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<OripaApplication>()
    private val videoCacheRepository = app.videoCacheRepository

    fun getDownloadVideo(): LiveData<Resource<File>> {
        return videoCacheRepository.downloadVideo
    }

    /**
     * The result is null on a cache hit, while busy, or on error, so the file should be read from
     * getDownloadVideo.
     */
    suspend fun downloadMovie(videoUrl: String) = videoCacheRepository.downloadMovie(videoUrl)
}
