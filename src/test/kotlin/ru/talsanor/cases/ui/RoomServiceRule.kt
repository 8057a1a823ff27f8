package ru.talsanor.cases.ui

import android.content.ComponentName
import android.content.Intent
import androidx.room.MultiInstanceInvalidationService
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.app.Application

// Robolectric binds services without creating them; Room's multi-instance invalidation client
// then gets a null component name once the main looper runs (as Compose tests do). This hands
// it the real service's binder.
@OptIn(androidx.room.ExperimentalRoomApi::class)
class RoomServiceRule : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val service = Robolectric.setupService(MultiInstanceInvalidationService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MultiInstanceInvalidationService::class.java),
            service.onBind(Intent(app, MultiInstanceInvalidationService::class.java)),
        )
    }
}
