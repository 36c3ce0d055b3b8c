/*
 * Turns an incoming intent into a Destination and relaunches OpeningActivity in a fresh task. The
 * intent may carry a geo: URI, a link in its data, or shared text. geo: URIs are parsed here, from
 * the q parameter and the path. Other inputs go through MapsLinkParser, falling back to a link or
 * a coordinate pair found in EXTRA_TEXT. If this activity is not the task root and hbxReabrir is
 * not set, it simply closes. A resolved destination is passed on as JSON in the
 * hbxDestinoCompartilhado extra.
 */
package br.com.alvolio.entrega

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import storage.CredentialStore

open class OfflineLauncherActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val coordinateRegex = MapsLinkParser.coordinatePattern
        val sourceIntent = intent
        val shared = sourceIntent?.let {
            val url = it.data?.toString().orEmpty()
            // Any exception while reading the extra yields empty text instead of a crash.
            val text = runCatching { it.getStringExtra(Intent.EXTRA_TEXT).orEmpty() }
                .getOrDefault("")
            when {
                url.startsWith("geo:", ignoreCase = true) -> {
                    val payload = url.substringAfter("geo:", "")
                    // Only the first q= parameter is used, URL-decoded, with the raw value kept if
                    // decoding throws. For "geo:0,0?z=5&q=Depot%201" the query becomes "Depot 1".
                    val query = payload.substringAfter('?', "")
                        .split('&')
                        .firstOrNull { param -> param.startsWith("q=", ignoreCase = true) }
                        ?.substringAfter('=')
                        ?.let { raw ->
                            runCatching { Uri.decode(raw) }.getOrDefault(raw)
                        }
                        .orEmpty()
                    // The label is text inside parentheses of 1 to 120 characters, so "…(Depot)"
                    // gives "Depot". Otherwise it is the query with the coordinate match removed
                    // and edge spaces and punctuation trimmed.
                    val hintedName = Regex("""\(([^)]{1,120})\)""").find(query)
                        ?.groupValues
                        ?.get(1)
                        ?.trim()
                        ?: query.replace(coordinateRegex, "").trim(' ', ',', ';', '(', ')')
                    // Order of tries: coordinates in q, then coordinates in the path before '?',
                    // then a name-only destination, then MapsLinkParser.empty.
                    coordinateRegex.find(query)
                        ?.let { match ->
                            val lat = MapsLinkParser.parseCoordinate(match.groupValues[1])
                            val lng = MapsLinkParser.parseCoordinate(match.groupValues[2])
                            // Coordinates that fail isValidCoordinate produce null, so the next
                            // fallback is tried instead.
                            if (MapsLinkParser.isValidCoordinate(lat, lng)) {
                                Destination(
                                    lat = lat,
                                    lng = lng,
                                    label = hintedName.take(120),
                                    link = ""
                                )
                            } else null
                        }
                        ?: coordinateRegex.find(payload.substringBefore('?'))
                            ?.let { match ->
                                val lat = MapsLinkParser.parseCoordinate(match.groupValues[1])
                                val lng = MapsLinkParser.parseCoordinate(match.groupValues[2])
                                if (MapsLinkParser.isValidCoordinate(lat, lng)) {
                                    Destination(
                                        lat = lat,
                                        lng = lng,
                                        label = hintedName.take(120),
                                        link = ""
                                    )
                                } else null
                            }
                            ?: hintedName.takeIf { it.isNotBlank() }?.let { Destination(null, null, it.take(120), "") }
                            ?: MapsLinkParser.empty
                }
                else -> {
                    // A non-blank data URI is parsed by MapsLinkParser; a missing or blank one
                    // starts from the empty destination.
                    val direct = url.takeIf { it.isNotBlank() }?.let(MapsLinkParser::parseDestination)
                        ?: MapsLinkParser.empty
                    // Shared text is consulted only when the data URI resolved nothing. A URL in
                    // the text is tried first, with trailing '.', ',', ';' or ')' cut off, and it
                    // is kept only if it resolves.
                    if (direct.isUnresolved && text.isNotBlank()) {
                        MapsLinkParser.urlPattern.find(text)
                            ?.value
                            ?.trimEnd('.', ',', ';', ')')
                            ?.let(MapsLinkParser::parseDestination)
                            ?.takeIf { !it.isUnresolved }
                            ?: coordinateRegex.find(text)
                                ?.let { match ->
                                    val lat = MapsLinkParser.parseCoordinate(match.groupValues[1])
                                    val lng = MapsLinkParser.parseCoordinate(match.groupValues[2])
                                    if (MapsLinkParser.isValidCoordinate(lat, lng)) {
                                        // The label is the shared text with every coordinate match
                                        // removed, edge spaces, commas, semicolons, dashes and
                                        // newlines trimmed, and capped at 120 characters.
                                        Destination(
                                            lat = lat,
                                            lng = lng,
                                            label = coordinateRegex.replace(text, "")
                                                .trim(' ', ',', ';', '-', '\n')
                                                .take(120),
                                            link = ""
                                        )
                                    } else null
                                }
                                ?: MapsLinkParser.empty
                    } else {
                        direct
                    }
                }
            }
        } ?: MapsLinkParser.empty
        if (!shared.isUnresolved) shared.toJson()

        // hbxReabrir forces the relaunch even when this activity is not the task root.
        val restart = intent?.getBooleanExtra("hbxReabrir", false) == true
        // Launched on top of an existing task without that flag, it closes with no transition and
        // leaves that task as it is.
        if (!isTaskRoot && !restart) {
            finish()
            overridePendingTransition(0, 0)
            return
        }

        CredentialStore(this).readSession()?.isBlank()

        // The original data URI is forwarded and the task is cleared, so OpeningActivity becomes
        // the new root. hbxOfflineResume is always false from this path.
        val launchIntent = Intent(this, OpeningActivity::class.java).apply {
            intent?.data?.let { data = it }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("hbxOfflineResume", false)
            // The extra is added only for a resolved destination.
            if (!shared.isUnresolved) putExtra("hbxDestinoCompartilhado", shared.toJson())
        }
        startActivity(launchIntent)
        finish()
        // Zero animations make the handoff to OpeningActivity appear seamless.
        overridePendingTransition(0, 0)
    }
}
