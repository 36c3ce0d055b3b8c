/*
 * Answers the WebView's geolocation prompts, page permission requests and file chooser requests
 * for MainActivity. Geolocation and page permissions are settled on the spot. For file choosing,
 * the page's pending ValueCallback and any camera photo Uri are stored on the activity as shared
 * state. The code then starts a chooser with request code 4001, so the activity must hold both
 * values until that result arrives. The chooser offers a gallery picker filtered by the page's
 * accept types, plus a camera capture into a cache file when images are allowed.
 */
package br.com.alvolio.entrega

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File

internal class MainWebChromeClient(
    private val activity: MainActivity
) : WebChromeClient() {
    /**
     * A null origin or any other origin is refused, and the last argument false means the WebView
     * does not remember the answer, so each page load asks again.
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // Location is only granted to the bundled app origin.
        callback?.invoke(
            origin,
            origin?.let { Uri.parse(it) }?.run { scheme == "https" && host == "appassets.androidplatform.net" } == true &&
                    activity.hasLocationPermission(),
            false
        )
    }

    /**
     * Every page request for protected resources such as camera or microphone is refused without
     * prompting.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }

    override fun onShowFileChooser(
        view: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A previous chooser's callback is completed with null first, so a page still waiting on
        // it is released before the callback is replaced.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback
        // Reset so a photo Uri from an earlier chooser is not reused; it is set again only when a
        // camera intent is actually offered.
        activity.cameraPhotoUri = null

        val acceptedTypes: List<String> = fileChooserParams
            ?.acceptTypes
            ?.flatMap { it.split(',') }
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() && it.contains('/') }
            .orEmpty()

        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = acceptedTypes.singleOrNull() ?: "*/*"
            if (acceptedTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, acceptedTypes.toTypedArray())
            }
        }

        // An empty accept list counts as allowing images, so the camera is offered then too.
        val imageRequested = acceptedTypes.isEmpty() ||
                acceptedTypes.any { it == "image/*" || it == "image/jpeg" || it == "image/jpg" }
        val cameraIntent: Intent? = if (imageRequested) {
            val cameraDir = File(activity.cacheDir, "comprovantes").apply { mkdirs() }
            // If the temp file cannot be created the camera option is left out. cameraPhotoUri is
            // recorded only when some app can handle the capture intent.
            runCatching { File.createTempFile("hbx-foto-", ".jpg", cameraDir) }
                .getOrNull()
                ?.let { photoFile ->
                    FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", photoFile)
                        .let { photoUri ->
                            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                                // ClipData together with the grant flags passes read and write
                                // access on the FileProvider Uri to the camera app.
                                clipData =
                                    ClipData.newRawUri("Foto do comprovante", photoUri)
                                addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                )
                            }
                                .takeIf { intent ->
                                    intent.resolveActivity(activity.packageManager) != null
                                }
                                ?.also { activity.cameraPhotoUri = photoUri }
                        }
                }
        } else {
            null
        }

        val chooser = Intent.createChooser(galleryIntent, "Selecionar comprovante")
        // The camera intent appears as an extra entry beside the gallery picker.
        cameraIntent?.let { chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(it)) }
        return try {
            activity.startActivityForResult(chooser, 4001)
            true
        } catch (_: Exception) {
            // If the chooser cannot be started, the stored callback is dropped, and returning
            // false tells the WebView no chooser is showing.
            activity.filePathCallback = null
            false
        }
    }
}
