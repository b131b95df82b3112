/*
 * Asks the updater to check, passing true as its argument.
 */
package app.bradabex

import app.bradabex.update.Updater

suspend fun checkForUpdate(updater: Updater) { updater.check(true) }
