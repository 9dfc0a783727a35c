package GalteDex;

/**
 * The engine's services, kept by each script context. Services are created on demand by
 * ScriptContext.getService, so the table holds nothing.
 */
public class ServiceTable {
}
