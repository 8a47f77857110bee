package z9.om.dev.types;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * Stand-in for the platform's door, which belongs to a controller.
 */
@Entity
public class Door {
    @Id
    @GeneratedValue
    private int unid;

    @ManyToOne
    private Controller controller;

    protected Door() {
    }

    public Door(final Controller controller) {
        this.controller = controller;
    }

    public int getUnid() {
        return unid;
    }

    public Controller getController() {
        return controller;
    }
}
