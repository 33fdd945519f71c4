package com.galvira.auroraboard

import com.galvira.auroraboard.controller.Home2Activity
import com.galvira.auroraboard.controller.SignUpActivity
import org.junit.Assert.assertTrue
import org.junit.Test

/** J01, and the README's start command: launches the app and prints the screen it reaches. */
class StartTest : AppTest() {
    @Test
    fun newInstallLandsOnSignUp() {
        val reached = next(launch())
        println(screen(reached))
        assertTrue(reached is SignUpActivity)
    }

    @Test
    fun aStoredSessionResumesAtHome() {
        assertTrue(signedIn() is Home2Activity)
    }
}
