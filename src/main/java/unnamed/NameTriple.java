package unnamed;

public final class NameTriple {

    public String name, icon, className;

    /**
     * The parameter order is name, class, icon, which differs from the field order.
     */
    public NameTriple(String name, String className, String icon) {
        this.name = name;
        this.icon = icon;
        this.className = className;
    }
}
