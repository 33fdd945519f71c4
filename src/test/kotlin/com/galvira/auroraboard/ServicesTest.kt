/*
 * Drives AllServices directly, with no screens, against the server state kept in StubStore, and
 * checks what sign-up, sign-in and syncing leave in the local database. The tests that read user
 * data sign in first and then call the private sync helper before asserting, because the session's
 * userId is the key for those reads and for the wall details. The wall test needs the order build,
 * wait for the server, then sync, so that it can show the wall is no longer queued for sync while
 * it is still listed locally.
 */
package com.galvira.auroraboard

import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.WallWizardServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.StubStore

/** The services as the Application joins them, against the replacement server. */
class ServicesTest : AppTest() {
    /**
     * Turns the callback-based syncNow into a blocking step. done stays null until the callback
     * fires, waitFor polls for that, and the assert then fails the test if the callback reported
     * false.
     */
    private fun sync() {
        var done: Boolean? = null
        AllServices.syncNow { done = it }
        waitFor("a sync") { done != null }
        assertEquals(true, done)
    }

    @Test
    fun signUpThenSignInAndTheFirstSyncFillsTheDatabase() {
        AllServices.signUp(SignUpDetails("robin", "password9", "robin@example.com"))
        val session = AllServices.signIn(SignInDetails("robin", "password9"))
        sync()
        assertEquals("robin", AllServices.readUser(session.userId)!!.username)
        assertEquals(listOf("Galvira Original", "Galvira Secret"), AllServices.readListedLayouts().map { it.name }.sorted())
        assertNotNull(AllServices.readClimb("c0ffee00000000000000000000000001"))
        assertTrue(AllServices.photoAlbum.imageExists("board-full.png"))
    }

    @Test
    fun unknownNameComesBackAsAUsernameIssue() {
        val unknown = assertThrows(ValidationException::class.java) { AllServices.signIn(SignInDetails("nobody", "password1")) }
        assertEquals(listOf("username_unknown"), unknown.validationIssues.map { it.message })
        // single() also fails unless there is exactly one issue, and isa checks the issue's type
        // as well as its message.
        assertTrue(unknown.validationIssues.single().isa(UsernameValidationIssue::class))
    }

    @Test
    fun aWallSavedLocallyReachesTheServerOnTheNextSyncAndIsNotSentAgain() {
        val session = AllServices.signIn(SignInDetails("alex", "password1"))
        sync()
        WallWizardServices.buildWall.execute(null, WallDetails(session.userId, "Shed", 1, false, 40, 1, 10, 1, null, setOf(20)))
        waitFor("the wall on the server") { synchronized(StubStore) { StubStore.walls.values.any { it.name == "Shed" } } }
        sync()
        assertTrue(AllServices.readWallsForSync(session.userId).none { it.name == "Shed" })
        assertTrue(AllServices.readListedWalls(session.userId).any { it.name == "Shed" })
    }
}
