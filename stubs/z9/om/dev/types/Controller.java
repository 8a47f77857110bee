package z9.om.dev.types;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import z9.om.account.Account;

/**
 * Stand-in for the platform's controller: one SCP, in an account.
 */
@Entity
public class Controller {
    @Id
    @GeneratedValue
    private int unid;

    @ManyToOne
    private Account account;

    protected Controller() {
    }

    public Controller(final Account account) {
        this.account = account;
    }

    public int getUnid() {
        return unid;
    }

    public Account getAccount() {
        return account;
    }
}
