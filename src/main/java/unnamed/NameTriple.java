package unnamed;

public final class NameTriple {

    public String className, memberName, signature;

    /**
     * The parameter order is class, signature, member, which differs from the field order.
     */
    public NameTriple(String className, String signature, String memberName) {
        this.className = className;
        this.memberName = memberName;
        this.signature = signature;
    }
}
