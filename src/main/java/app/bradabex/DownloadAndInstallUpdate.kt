package app.bradabex

import app.bradabex.update.Updater

/**
 * Calls install directly, without calling check on the updater first.
 */
suspend fun downloadAndInstallUpdate(updater: Updater) { updater.install() }
