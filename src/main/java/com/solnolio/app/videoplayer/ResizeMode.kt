package com.solnolio.app.videoplayer

enum class ResizeMode {
    // Scale size in order to keep the aspect ratio, and to ensure that neither of the dimensions are larger than the
    // view's, meaning one dimension will be equal to the view's.
    CONTAIN,

    // Scale size in order to keep the aspect ratio, and make both the dimensions equal to or larger than the view's.
    COVER
}
