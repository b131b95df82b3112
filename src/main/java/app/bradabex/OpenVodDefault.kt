/*
 * Opens the VOD view model with only fromEpg set to true.
 */
package app.bradabex

import app.bradabex.ui.VodViewModel

suspend fun openVodDefault(vodVm: VodViewModel) { vodVm.open(fromEpg = true) }
