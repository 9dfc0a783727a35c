/*
 * Declares ItemRecord as an AlgorithmIdentifier subtype with no added members.
 */
package GalteDex;

class ItemRecord extends AlgorithmIdentifier {
}
