// Stand-in for the text-editing spell check plugin; with no device spell checker it answers an empty suggestion set.
package io.flutter.plugin.editing

import methodchannel.MethodResult

open class SpellCheckPlugin {
    open fun initiateSpellCheck(locale: String, text: String, result: MethodResult) {
        result.success(ArrayList<Any?>())
    }
}

interface b_2
