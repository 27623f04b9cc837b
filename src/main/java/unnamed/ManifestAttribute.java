package unnamed;

/**
 * One main attribute of a jar's manifest or of a JAD.
 */
public final class ManifestAttribute {

    public String name, value;

    public ManifestAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
