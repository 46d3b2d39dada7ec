/*
 * Encrypts and decrypts strings with AES-GCM and a key and IV built into the code, and carries the
 * result as Base64 text.
 */
package com.seltanix.rongle.util

import java.nio.charset.StandardCharsets
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object EnigmaMage {

    private const val GCM_TAG_LENGTH = 128

    private const val SECRET_KEY = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER"

    private val keyBytes = SECRET_KEY.toByteArray(StandardCharsets.UTF_8)
    /**
     * The UTF-8 bytes of SECRET_KEY are used directly as the raw AES key, and their count decides
     * the AES key size.
     */
    private val secretKey: SecretKey = SecretKeySpec(keyBytes, "AES")

    private val IV = "k3NfCjaAkVRB".toByteArray(StandardCharsets.UTF_8)

    fun encrypt(plaintext: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag means doFinal adds 16 tag bytes after the ciphertext before the Base64
        // step.
        val spec = GCMParameterSpec(GCM_TAG_LENGTH, IV)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)

        val encryptedBytes = cipher.doFinal(plaintext.toByteArray(StandardCharsets.UTF_8))
        return Base64.getEncoder().encodeToString(encryptedBytes)
    }

    fun decrypt(encryptedText: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(GCM_TAG_LENGTH, IV)
        // Decryption must use the same key, IV and tag length as encrypt, or the tag check fails.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

        val decodedBytes = Base64.getDecoder().decode(encryptedText)
        // doFinal throws AEADBadTagException if the data or its tag was changed, and the Base64
        // decode above throws IllegalArgumentException on malformed input.
        val decryptedBytes = cipher.doFinal(decodedBytes)
        return String(decryptedBytes, StandardCharsets.UTF_8)
    }
}
