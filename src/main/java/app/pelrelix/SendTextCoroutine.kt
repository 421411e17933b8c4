/*
 * Suspending extension on the activity that sends a clip title and line through
 * PowerTextSender.getInstance.
 */
package app.pelrelix

import app.pelrelix.sender.PowerTextSender
import com.osfunapps.remoteforskyindia.pelrelix.PelreLixActivity

suspend fun PelreLixActivity.sendTextAndUpdatePower(clipTitle: String, lineContent: String) {
    PowerTextSender.getInstance().sendText(clipTitle, lineContent)
}
