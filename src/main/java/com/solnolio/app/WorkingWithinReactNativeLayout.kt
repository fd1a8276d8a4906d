package com.solnolio.app

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

class WorkingWithinReactNativeLayout(context: Context) : RelativeLayout(context) {
  override fun requestLayout() {
    super.requestLayout()
    // React Native does not lay out native children itself, so measure and layout are run manually
    post {
      measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
      )
      layout(left, top, right, bottom)
    }
  }
}
