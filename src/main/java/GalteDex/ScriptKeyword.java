package GalteDex;

/**
 * A keyword that also stands as an operation: the items written to it run it.
 */
public interface ScriptKeyword extends ScriptHandler, Operation {
	default void write(ScriptContext context, AttributeBag item) {
		execute(context);
	}
}
