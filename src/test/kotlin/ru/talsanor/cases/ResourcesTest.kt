/*
 * Robolectric test checking that R.string.sign_out resolves to the expected label through the
 * application context.
 */
package ru.talsanor.cases

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun signOutTextComesFromTheAppResources() {
        assertEquals("Выйти из аккаунта", ApplicationProvider.getApplicationContext<Context>().getString(R.string.sign_out))
    }
}
