package ru.talsanor.cases.ui

import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import ru.talsanor.cases.network.CabinetEndpoint
import ru.talsanor.stubs.CabinetStub

// The cabinet stand-in for a test from MainActivity: the app's cabinet origins (the login page's
// "https://auth.example" among them) are sent to it; WorkManager runs on its test driver.
class CabinetRule(private val users: Map<String, String>) : ExternalResource() {
    private lateinit var stub: CabinetStub

    override fun before() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        stub = CabinetStub.start(0, users, File("stubs/cards"))
        System.setProperty(CabinetEndpoint.LOCAL_ORIGIN_PROPERTY, stub.origin)
    }

    override fun after() {
        System.clearProperty(CabinetEndpoint.LOCAL_ORIGIN_PROPERTY)
        stub.stop()
    }
}
