@file:JvmName("RecordAudioPermission")

package com.solnolio.notedetection.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/* Checks if the user has already granted us the RECORD_AUDIO permission. */
fun checkRecordAudioPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
}

/* If the user doesn't have the RECORD_AUDIO permission, this *pops up* a dialog asking for it */
fun requestRecordAudioPermission(context: Context, requestCode: Int) {
    ActivityCompat.requestPermissions(
        context as Activity,
        arrayOf(Manifest.permission.RECORD_AUDIO),
        requestCode
    )
}

external fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>, // the requested permissions, currently only RECORD_AUDIO is requested.
    grantResults: BooleanArray // the result for the permission at the corresponding index
)
