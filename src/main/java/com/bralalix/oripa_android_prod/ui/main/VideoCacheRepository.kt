/*
 * Serves videos from a "movies" folder in the app cache, downloading through RestRepository when
 * no cached copy exists, and publishes each attempt's state as a Resource through a LiveData.
 * downloadMovie maps a URL to a cache file and reports Loading, then Success or Error. On failure
 * it removes the partial file. removeCachesIfExpired deletes cached files older than a lifetime
 * fetched from the server. Both methods work on the same folder, and the LiveData value doubles as
 * a guard against overlapping downloads.
 */
package com.bralalix.oripa_android_prod.ui.main

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bralalix.oripa_android_prod.network.rest.Resource
import com.bralalix.oripa_android_prod.repository.RestRepository
import java.io.File
import timber.log.Timber

/**
 * 動画をキャッシュから再生し、見つからなかったらダウンロードしてキャッシュに保存する
 */
class VideoCacheRepository(
    private val context: Context,
    private val restRepository: RestRepository,
) {
    private val TAG = javaClass.simpleName

    private val moviesCacheDir = File(context.cacheDir, "movies")

    private val _downloadVideo = MutableLiveData<Resource<File>>()
    val downloadVideo: LiveData<Resource<File>>
        get() = _downloadVideo

    private fun getMovieCacheFile(videoUrl: Uri): File {
        return File(moviesCacheDir, videoUrl.pathSegments.joinToString("_"))
    }

    suspend fun downloadMovie(videoUrl: String): File? {

        // While a download is in progress, further calls return null and leave the published state
        // unchanged.
        if (_downloadVideo.value is Resource.Loading) {
            Timber.tag(TAG).i("downloadMovie: videoUrl=$videoUrl")
            return null
        }

        val uri = Uri.parse(videoUrl)

        val saveTo = getMovieCacheFile(uri)

        if (saveTo.exists()) {
            Timber.tag(TAG).v("downloadMovie: use cache. videoUrl=%s, saveTo=%s", videoUrl, saveTo.absolutePath)
            _downloadVideo.value = Resource.Success(saveTo)
            // A cache hit returns null. Callers get the file through downloadVideo, and the return
            // value is non-null only after a fresh download.
            return null
        }

        Timber.tag(TAG).v("downloadMovie: loading. videoUrl=%s, saveTo=%s", videoUrl, saveTo.absolutePath)
        // Setting Loading before the download starts arms the guard above. Assigning value is
        // LiveData's setValue, which must run on the main thread.
        _downloadVideo.value = Resource.Loading(saveTo)

        try {
            moviesCacheDir.mkdirs()
            restRepository.downloadMovie(videoUrl, saveTo)
            Timber.tag(TAG).v("downloadMovie: downloaded. videoUrl=%s, saveTo=%s", videoUrl, saveTo.absolutePath)
            _downloadVideo.value = Resource.Success(saveTo)
            return saveTo
        } catch (e: Exception) {
            Timber.tag(TAG).v(e, "downloadMovie: ERROR. videoUrl=%s, saveTo=%s", videoUrl, saveTo.absolutePath)
            // ダウンロードを失敗したら、不完全なファイルをいらないから消したい
            val isDeleted = saveTo.delete()
            Timber.tag(TAG).v("downloadMovie: isDeleted=%s, saveTo=%s", isDeleted, saveTo.absolutePath)
            _downloadVideo.value = Resource.Error(e)
            return null
        }
    }

    suspend fun removeCachesIfExpired() {
        try {
            val movieCacheLifetime = restRepository.getMovieCacheLifetime()
            Timber.tag(TAG).v("removeCachesIfExpired: getMovieCacheLifetime: days=${movieCacheLifetime.days}")

            if (!moviesCacheDir.exists()) {
                Timber.tag(TAG).v("removeCachesIfExpired: $moviesCacheDir is not exists.")
                return
            }
            // listFiles returns null on an I/O error, and then nothing is removed.
            val allMovies = moviesCacheDir.listFiles()
            allMovies?.forEach { file ->
                val lastModified = file.lastModified()
                // Converts days to milliseconds, for example 7 days → 604,800,000 ms.
                val movieLifetime = movieCacheLifetime.days * 24L * 60L * 60L * 1000L
                // With a lifetime of 0 days, every file last modified before now counts as
                // expired.
                val isExpired: Boolean = lastModified + movieLifetime < System.currentTimeMillis()
                if (isExpired) {
                    val isDeleted = file.delete()
                    if (isDeleted) {
                        Timber.tag(TAG).v("removeCachesIfExpired: expired and removed. file=${file.absolutePath}")
                    } else {
                        Timber.tag(TAG).v("removeCachesIfExpired: Could not remove. file=${file.absolutePath}")
                    }
                } else {
                    Timber.tag(TAG).v("removeCachesIfExpired: not expired. file=${file.absolutePath}")
                }
            }
        } catch (e: Exception) {
            // Any failure, including fetching the lifetime, is only logged. If the fetch fails, no
            // file is removed.
            Timber.tag(TAG).i(e, "getMovieCacheLifetime")
        }
    }
}
