package GalteDex;

/**
 * Adds no members to BooleanNode.
 */
class RecordBase extends BooleanNode
{
}
