/*
 * Queues a file download with the system DownloadManager, sending the stored access token as a
 * bearer header and saving into the public Downloads folder. download first reads the token and
 * stops with a toast if it is null or blank. Otherwise buildFileName picks the saved name, the
 * request is enqueued and a second toast confirms it.
 */
package com.bralatix.healthbag.core.files

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import android.widget.Toast
import com.bralatix.healthbag.core.security.SecureSessionStore

class AuthenticatedDownloadLauncher(
    context: Context
) {
    /**
     * The application context serves both the toasts and the system service lookup.
     */
    private val appContext = context.applicationContext
    private val secureSessionStore = SecureSessionStore(appContext)

    fun download(
        url: String,
        fileName: String? = null,
        title: String? = null
    ) {
        // The token is read on every call, so a changed session applies to the next download.
        val token = secureSessionStore.getAccessToken()

        if (token.isNullOrBlank()) {
            Toast.makeText(
                appContext,
                "Нет авторизации для скачивания файла",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val safeFileName = buildFileName(
            url = url,
            explicitName = fileName
        )

        // The title falls back to the file name, and the token goes only into the request header.
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(title ?: safeFileName)
            .setDescription("Скачивание файла")
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setMimeType("*/*")
            .addRequestHeader("Authorization", "Bearer $token")
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                safeFileName
            )
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned download id is not kept, so this class does not track completion.
        downloadManager.enqueue(request)

        Toast.makeText(
            appContext,
            "Файл отправлен в загрузки",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun buildFileName(
        url: String,
        explicitName: String?
    ): String {
        // An explicit name wins after trimming, so " report.pdf " becomes "report.pdf".
        if (!explicitName.isNullOrBlank()) {
            return explicitName.trim()
        }

        // With no content disposition or MIME type, the name comes from the URL alone.
        val guessed = URLUtil.guessFileName(
            url,
            null,
            null
        )!!

        // A blank guess falls back to a fixed default name.
        return if (guessed.isBlank()) {
            "healthbag_file"
        } else {
            guessed
        }
    }
}
