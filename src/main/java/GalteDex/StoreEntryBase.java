package GalteDex;

/**
 * Adds no members to DataNode.
 */
class StoreEntryBase extends DataNode
{
}
