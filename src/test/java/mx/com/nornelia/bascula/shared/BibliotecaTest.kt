/*
 * Pins Actualizaciones: versions need two to four numeric parts, missing parts count as zero, each
 * part is compared as a number, and force or min_version can make an update mandatory.
 */
package mx.com.nornelia.bascula.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BibliotecaTest {
    @Test fun versionesDeDosACuatroPartesYActualizacionObligatoria() {
        // One part, five parts and a non-numeric part all fail with the same message.
        for (v in listOf("1", "1.2.3.4.5", "1.a")) assertEquals(v, "El servidor devolvió una versión inválida",
            runCatching { Actualizaciones.comparar(v, "1.0") }.exceptionOrNull()?.message)
        assertEquals(0, Actualizaciones.comparar("1.0", "1.0.0"))
        // Parts compare as numbers, so 10 beats 9 and 1.10 is newer than 1.9.9.9.
        assertEquals(1, Actualizaciones.comparar("1.10", "1.9.9.9"))
        assertTrue(Actualizaciones.obligatoria(Json.obj("""{"force":true,"version":"1.0.8"}""")))
        assertFalse(Actualizaciones.obligatoria(Json.obj("""{"force":true,"version":"1.0.7"}""")))
        assertTrue(Actualizaciones.obligatoria(Json.obj("""{"min_version":"1.1"}""")))
    }
}
