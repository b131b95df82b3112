package app.bradabex

import android.app.Application
import android.content.ComponentName
import android.media.MediaFormat
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.time.Duration

/**
 * What Robolectric's device lacks for playback, set up before each test: a decoder for the MPEG
 * audio of the provider stand-in's streams (it outputs silence of the right length), and a
 * speaker that takes the sound in real time. ComponentActivity is made known to the package
 * manager for tests that show one screen in it.
 */
class Tv : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(8192, 1152 * 4) { input, output ->
                input.position(input.limit())
                while (output.hasRemaining()) output.put(0)
            })
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg-L2") }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build(),
            ).build())
            ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> Thread.sleep(bytes.size * 1000L / (48_000 * 4)) }
            base.evaluate()
        }
    }

    private companion object {
        const val DECODER = "test.mpeg.l2.decoder"
    }
}

/** Lets [ms] of real time pass for the main looper and the Compose clock too. */
fun ComposeTestRule.pass(ms: Long) {
    var left = ms
    while (left > 0) {
        val step = minOf(50L, left)
        Thread.sleep(step)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        mainClock.advanceTimeBy(step)
        left -= step
    }
}

/** Passes time until a text holding [text] shows, at most [seconds]. */
fun ComposeTestRule.waitForText(text: String, seconds: Int = 20) {
    val until = System.currentTimeMillis() + seconds * 1000L
    while (onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
        if (System.currentTimeMillis() > until) throw AssertionError("no text \"$text\" within $seconds s, but ${texts()}")
        pass(100)
    }
}

/** Back, as the remote's Back key gives it to the activity. */
fun AndroidComposeTestRule<*, *>.back() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    pass(200)
}

/** A click on the node with [text], once it shows; one [below] the screen's edge is clicked as the remote's OK does. */
fun ComposeTestRule.click(text: String, substring: Boolean = false, below: Boolean = false) {
    waitForText(text, 10)
    val nodes = onAllNodesWithText(text, substring)
    if (nodes.fetchSemanticsNodes().isEmpty()) throw AssertionError("nothing shows \"$text\"")
    val node = nodes[0]
    if (below) node.performSemanticsAction(SemanticsActions.OnClick) else node.performClick()
    pass(200)
}

/** [keys] pressed on the node with [text], which takes the focus first. */
fun ComposeTestRule.press(text: String, keys: List<Key>) {
    val node = onAllNodesWithText(text, substring = true)[0]
    node.requestFocus()
    pass(100)
    node.performKeyInput { keys.forEach { pressKey(it) } }
    pass(200)
}

/** OK held down on the node with [text], long enough to repeat. */
fun ComposeTestRule.holdOk(text: String) {
    val node = onAllNodesWithText(text, substring = true)[0]
    node.requestFocus()
    pass(100)
    node.performKeyInput { keyDown(Key.DirectionCenter); advanceEventTime(1500); keyUp(Key.DirectionCenter) }
    pass(200)
}

fun ComposeTestRule.shows(text: String, substring: Boolean = true): Boolean =
    onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** The texts holding any of [names], top to bottom. */
fun ComposeTestRule.order(vararg names: String): List<String> = names
    .map { n -> n to onAllNodesWithText(n, useUnmergedTree = true).fetchSemanticsNodes().first().positionInRoot.y }
    .sortedBy { it.second }.map { it.first }

/** All the texts on the screen. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** An APK of this app at [versionCode] in [dir], made with Debian's aapt. */
fun apk(dir: File, versionCode: Int): File {
    val manifest = File(dir, "AndroidManifest.xml")
    manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="app.bradabex"
        android:versionCode="$versionCode" android:versionName="$versionCode.0" />""")
    val out = File(dir, "app-$versionCode.apk")
    val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path,
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).inheritIO().start()
    check(aapt.waitFor() == 0) { "aapt failed" }
    return out
}
