package GalteDex;

/**
 * Base of the value placeholders; it declares nothing.
 */
abstract class ValueBase {
}
