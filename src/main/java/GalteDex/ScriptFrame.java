package GalteDex;

/**
 * The frame of a running script: OperationFrame under the name DataServices casts to.
 */
public class ScriptFrame extends OperationFrame {
    public ScriptFrame(ScriptSource script, String path, FeedOperation operation) {
        super(script, path, operation);
    }
}
