package video

/**
 * A display mode chosen by hand for a channel: video size and frame rate, kept in the
 * preferences as "<width>x<height>@<fps>".
 */
class FramerateSpec {
    var width: Int = 0
    var height: Int = 0
    var frameRate: Float = 0f
}
