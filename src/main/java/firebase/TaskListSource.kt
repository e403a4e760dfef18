/*
 * Empty marker class with no state or behavior.
 */
package firebase

class TaskListSource
