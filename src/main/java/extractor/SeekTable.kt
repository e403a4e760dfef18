/*
 * Empty marker type for a progressive period's seek table.
 */
package extractor

class SeekTable
