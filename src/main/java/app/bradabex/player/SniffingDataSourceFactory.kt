/*
 * Wraps each source from the inner factory in a SniffingDataSource, all sharing one SniffHolder
 * and sniff flag.
 */
package app.bradabex.player

import androidx.media3.datasource.DataSource

class SniffingDataSourceFactory(
    private val inner: DataSource.Factory,
    private val holder: SniffHolder,
    private val sniff: Boolean,
) : DataSource.Factory {
    override fun createDataSource(): DataSource = SniffingDataSource(inner.createDataSource(), holder, sniff)
}
