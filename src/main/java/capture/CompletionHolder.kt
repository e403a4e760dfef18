/*
 * Holds a replaceable, nullable Completer reference.
 */
package capture

import concurrent.Completer

class CompletionHolder(var completer: Completer?)
