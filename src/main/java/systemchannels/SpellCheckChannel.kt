/*
 * Holds an optional spell-check plugin handler as a Java field.
 */
package systemchannels

import io.flutter.plugin.editing.SpellCheckPlugin

class SpellCheckChannel {
    @JvmField
    var spellCheckHandler: SpellCheckPlugin? = null
}
