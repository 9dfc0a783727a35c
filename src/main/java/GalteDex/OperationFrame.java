package GalteDex;

/**
 * A script being run, as kept on state.frames: its source, its path and the operation its info
 * declares. The engine pushes ScriptFrame, the same frame under the name DataServices reads.
 */
public class OperationFrame {
    protected ScriptSource script;
    protected String path;
    protected FeedOperation operation;

    public OperationFrame(ScriptSource script, String path, FeedOperation operation) {
        this.script = script;
        this.path = path;
        this.operation = operation;
    }

    public ScriptSource getScript() {
        return script;
    }

    public String getPath() {
        return path;
    }

    public FeedOperation getOperation() {
        return operation;
    }
}
