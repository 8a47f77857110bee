package z9.om.dev.types;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * Stand-in for the platform's credential reader: reader 0 or 1 of a door.
 */
@Entity
public class CredReader {
    @Id
    @GeneratedValue
    private int unid;

    private String name;

    @ManyToOne
    private Door door;

    private int whichReader;

    protected CredReader() {
    }

    public CredReader(final String name, final Door door, final int whichReader) {
        this.name = name;
        this.door = door;
        this.whichReader = whichReader;
    }

    public int getUnid() {
        return unid;
    }

    public String getName() {
        return name;
    }

    public Door getDoor() {
        return door;
    }
}
