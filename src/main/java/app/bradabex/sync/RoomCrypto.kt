package app.bradabex.sync

import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end encryption for a room. The room code goes through
 * PBKDF2-HMAC-SHA256 once, and both the AES-256-GCM key and the public
 * topic name are cut from the result (see [forRoom]).
 *
 * Wire format:  base64(iv) "." base64(ciphertext || gcm-tag)   (utf-8 text)
 */
class RoomCrypto private constructor(private val key: SecretKeySpec, val topic: String) {

    /**
     * Each call draws a fresh 12-byte random IV by default; a caller passing its own IV must never
     * reuse one under the same key, as GCM requires.
     */
    fun seal(text: String, iv: ByteArray = ByteArray(12).also { rnd.nextBytes(it) }): String {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // 128-bit tag; open uses the same length, otherwise no message authenticates.
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val ct = c.doFinal(text.toByteArray(Charsets.UTF_8))
        return b64.encodeToString(iv) + "." + b64.encodeToString(ct)
    }

    /** Returns plaintext, or null if it doesn't decrypt (wrong code / garbage). */
    fun open(text: String): String? = runCatching {
        // With no dot, indexOf gives -1 and substring throws, so the result is null, the same as
        // for bad base64 or a failed tag.
        val dot = text.indexOf('.')
        val iv = unb64.decode(text.substring(0, dot))
        val ct = unb64.decode(text.substring(dot + 1))
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        String(c.doFinal(ct), Charsets.UTF_8)
    }.getOrNull()

    companion object {
        private val rnd = SecureRandom()
        private val b64 = Base64.getEncoder()
        private val unb64 = Base64.getDecoder()

        // Fixed, public salt; not a secret.
        private const val SALT = "bradabex-room-v2"
        // Changing SALT, ITER or the byte split changes both key and topic, so peers on different
        // values never meet.
        private const val ITER = 100_000

        /** Derive key + public topic from the room code. */
        fun forRoom(code: String): RoomCrypto {
            val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            val spec = PBEKeySpec(
                code.toCharArray(), SALT.toByteArray(Charsets.UTF_8), ITER, 384
            )
            val material = f.generateSecret(spec).encoded  // 384 bits = 48 bytes
            // The key takes bytes 0-31 and the topic bytes 32-47, so the public topic holds none
            // of the key bytes; 16 bytes give 32 hex characters.
            val topicBytes = material.copyOfRange(32, 48)
            val topic = "bradabex/v2/r/" + topicBytes.joinToString("") { "%02x".format(it) }
            val keyBytes = material.copyOfRange(0, 32)
            return RoomCrypto(SecretKeySpec(keyBytes, "AES"), topic)
        }
    }
}
