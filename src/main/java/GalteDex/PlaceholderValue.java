/*
 * Empty subclass of ValueBase that adds no behaviour of its own.
 */
package GalteDex;

class PlaceholderValue extends ValueBase
{
}
