package GalteDex;

/**
 * A source of classes or data bound to an engine.
 */
public interface DataSource {
}
