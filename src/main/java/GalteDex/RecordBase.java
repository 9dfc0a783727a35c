package GalteDex;

/**
 * Adds no members to AlgorithmIdentifier.
 */
class RecordBase extends AlgorithmIdentifier
{
}
