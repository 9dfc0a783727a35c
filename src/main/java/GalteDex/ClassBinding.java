package GalteDex;

/**
 * Plain holder pairing a class and method name with a data source, owned by a registry.
 */
class ClassBinding {
    public String className;
    public String methodName;
    public DataSource target;
    final BindingRegistry owner;

    public ClassBinding(final BindingRegistry before,
		String tarName,
		String metName,
		DataSource findClause) {
        this.owner = before;
        this.className = tarName;
        this.methodName = metName;
        this.target = findClause;
    }
}
