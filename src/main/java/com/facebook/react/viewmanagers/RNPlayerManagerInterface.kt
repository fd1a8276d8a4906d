// What React Native's codegen makes from the app's JS spec of the RNPlayer view.
package com.facebook.react.viewmanagers

import android.view.View

interface RNPlayerManagerInterface<T : View> {
    fun setSongAndOptionalExercise(view: T, value: String?)

    fun dispatchAction(view: T, payload: String?)
}
