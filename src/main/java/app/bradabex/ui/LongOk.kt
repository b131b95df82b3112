package app.bradabex.ui

/** Press state for [longOk]: whether the OK key now held down has already fired its long press. */
class LongOk {
    var fired: Boolean = false
}
