/*
 * Pairs a class name and method name with a DataSource target; the owning BindingRegistry is fixed
 * at construction, while the other fields stay public and can be changed.
 */
package GalteDex;

class ClassBinding {
    public String className;
    public String methodName;
    public DataSource target;
    final BindingRegistry owner;

    public ClassBinding(final BindingRegistry owner,
		String className,
		String methodName,
		DataSource target) {
        this.owner = owner;
        this.className = className;
        this.methodName = methodName;
        this.target = target;
    }
}
