/*
 * Decides the first screen at launch. With no session it opens auth; with a session but no stored
 * user it opens sync. Otherwise it opens home when gyms are displayed or the user has listed
 * walls, and wall onboarding when neither holds. Each branch calls finishAffinity, so the splash
 * is not left behind in the task.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.service.AllServices

class SplashActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val session = AllServices.readSession()
    if (session == null) {
      startAuthActivity(this)
      finishAffinity()
    } else if (AllServices.readUser(session.userId) == null) {
      startSyncActivity(this)
      finishAffinity()
    } else {
      val walls = AllServices.readListedWalls(session.userId)
      if (AllServices.displayGyms(this) || walls.isNotEmpty()) {
        val intent = Intent(this, Home2Activity::class.java)
        // Forwards the launch intent's data URI so home can act on it.
        intent.data = getIntent().data
        startActivity(intent)
      } else {
        startActivity(WallWizardOnboardingActivity.newStartIntent(this))
      }
      finishAffinity()
    }
  }
}
