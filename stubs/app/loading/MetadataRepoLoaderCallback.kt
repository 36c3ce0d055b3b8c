// Stand-in for EmojiCompat's MetadataRepoLoaderCallback: told once that the font loaded or failed.
package app.loading

abstract class MetadataRepoLoaderCallback {
    abstract fun onLoaded(fonts: Any?)

    abstract fun onLoadFailed(t: Throwable)
}
