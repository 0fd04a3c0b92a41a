/*
 * Builds a 64-character lowercase hex token, so the same two IDs always give the same token for a
 * receiver to recompute.
 */
package security

import java.security.MessageDigest

object RequestTokenGenerator {

    /**
     * The SHA-256 digest of "userId:requestId", hex-encoded.
     */
    fun generateToken(userId: String, requestId: String): String =
        MessageDigest.getInstance("SHA-256").digest("$userId:$requestId".toByteArray())
            .joinToString("") { "%02x".format(it) }
}
