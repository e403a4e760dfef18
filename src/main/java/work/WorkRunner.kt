/*
 * Holds only the Executor passed in at construction.
 */
package work

import java.util.concurrent.Executor

class WorkRunner(val executor: Executor)
