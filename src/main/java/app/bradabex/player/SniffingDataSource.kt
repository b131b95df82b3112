package app.bradabex.player

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import app.bradabex.sync.TsSniffer

/** Forwards every read to the inner source and feeds the bytes to a [TsSniffer] (when [sniff]). */
class SniffingDataSource(
    private val inner: DataSource,
    private val holder: SniffHolder,
    private val sniff: Boolean,
) : DataSource {
    private var sniffer: TsSniffer? = null

    override fun open(dataSpec: DataSpec): Long {
        // The inner source opens first, so a failed open never installs a sniffer.
        val len = inner.open(dataSpec)
        if (sniff) {
            // Every open gets a fresh sniffer, and the holder switches to this newest one.
            sniffer = TsSniffer().also { holder.begin(it) }
        }
        return len
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val n = inner.read(buffer, offset, length)
        val s = sniffer
        // n is negative at end of input and may be zero, and neither is sniffed.
        if (n > 0 && s != null) {
            // The sniffer is best-effort instrumentation; a parse error must never break playback.
            runCatching {
                // With offset 0 the buffer is passed without a copy; otherwise only the bytes just
                // read are copied out.
                if (offset == 0) s.push(buffer, n) else s.push(buffer.copyOfRange(offset, offset + n))
            }
        }
        return n
    }

    override fun getUri(): Uri? = inner.uri
    override fun close() = inner.close()
    override fun addTransferListener(transferListener: TransferListener) =
        inner.addTransferListener(transferListener)
}
