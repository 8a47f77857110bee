package z9.om.account;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/**
 * Stand-in for the platform's account, which devices belong to.
 */
@Entity
public class Account {
    @Id
    @GeneratedValue
    private int unid;

    public int getUnid() {
        return unid;
    }
}
