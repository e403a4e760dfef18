/*
 * Carries one Executor as a read-only property.
 */
package components

import java.util.concurrent.Executor

class ComponentHolder(val executor: Executor)
