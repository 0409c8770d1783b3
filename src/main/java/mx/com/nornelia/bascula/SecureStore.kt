/*
 * Keeps string settings in a private preferences file, encrypted with an AES-GCM key held in the
 * Android keystore. `set` encrypts a value and saves its IV and ciphertext as Base64 fields of one
 * JSON object. `get` reads that object back and decrypts it. Both methods are synchronized and get
 * the key through `key()`, which reuses or creates the key under a single alias.
 */
package mx.com.nornelia.bascula

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("nornelia_secure", Context.MODE_PRIVATE)

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("nornelia_secure_v1", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                "nornelia_secure_v1",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    @Synchronized
    fun get(name: String): String {
        // A name that was never set returns an empty string instead of throwing.
        val encoded = prefs.getString(name, null) ?: return ""
        val json = JSONObject(encoded)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(json.getString("iv"), Base64.NO_WRAP)))
        return cipher.doFinal(Base64.decode(json.getString("data"), Base64.NO_WRAP)).toString(Charsets.UTF_8)
    }

    @Synchronized
    fun set(name: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher makes its own, which is read back through `cipher.iv` and
        // stored next to the data.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encoded = JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("data", Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP))
        // `commit()` writes synchronously and returns false on failure, which `check` turns into
        // an IllegalStateException.
        check(prefs.edit().putString(name, encoded.toString()).commit()) {
            "No se pudo guardar la configuración"
        }
    }
}
