/*
 * IntentTimeout pairs an Intent with a task completion source; MetadataRepo pairs a typeface with
 * its emoji metadata buffer.
 */
package services

import android.content.Intent
import android.graphics.Typeface
import com.google.android.gms.tasks.TaskCompletionSource
import java.nio.ByteBuffer

class IntentTimeout(val intent: Intent, val taskSource: TaskCompletionSource<Void>)

class MetadataRepo(val typeface: Typeface, val metadata: ByteBuffer)
