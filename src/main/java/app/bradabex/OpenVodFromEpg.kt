/*
 * Opens the VOD view model with the given kind as argument.
 */
package app.bradabex

import app.bradabex.data.VodKind
import app.bradabex.ui.VodViewModel

suspend fun openVodFromEpg(vodVm: VodViewModel, kind: VodKind) { vodVm.open(kind) }
