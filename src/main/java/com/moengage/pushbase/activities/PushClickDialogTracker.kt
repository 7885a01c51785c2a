package com.moengage.pushbase.activities

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import pushbase.utils.createPushTrackerIntent

/**
 * Opened by a notification click that asks first: shows the push's title and text
 * (OK goes on to [PushTracker] with the payload, cancel closes).
 */
class PushClickDialogTracker : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val payload = intent.extras ?: Bundle()
        AlertDialog.Builder(this)
            .setTitle(payload.getString("title"))
            .setMessage(payload.getString("message"))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                startActivity(createPushTrackerIntent(this, payload))
                finish()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }
}
