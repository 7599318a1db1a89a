// Stand-in for the host platform's API: an entry of the landscape, such as a server.
package emds.epi.decl.modell;

public abstract class EnvironmentEntry {
    private final String name;
    private final long id;
    private String description;
    private String entryTypeName;

    protected EnvironmentEntry(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    /** Landscape entries belong to no process scenario. */
    @SuppressWarnings("unchecked")
    public <T extends EnvironmentEntry> Reference<T> getReference() {
        return (Reference<T>) new Reference<EnvironmentEntry>(null, id);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEntryTypeName() {
        return entryTypeName;
    }

    public void setEntryTypeName(String entryTypeName) {
        this.entryTypeName = entryTypeName;
    }
}
