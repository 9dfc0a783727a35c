package GalteDex;

class ItemRecord extends BooleanNode {
}
