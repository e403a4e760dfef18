/*
 * Empty type used as the element of ViewHost snapshots.
 */
package viewsource

class ViewPeriod
