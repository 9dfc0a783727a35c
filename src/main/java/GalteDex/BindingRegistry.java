package GalteDex;

/**
 * Owner of class bindings.
 */
class BindingRegistry {
}
