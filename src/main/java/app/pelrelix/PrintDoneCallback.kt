/*
 * Single shared callback that ignores its result and prints a fixed message.
 */
package app.pelrelix

object PrintDoneCallback : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        println("done!")
    }
}
