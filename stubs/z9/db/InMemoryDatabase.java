package z9.db;

import java.util.UUID;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import z9.om.account.Account;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Controller;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;

/**
 * Stand-in for the platform's database: a new, empty H2 database in memory under Hibernate.
 */
public final class InMemoryDatabase {
    private InMemoryDatabase() {
    }

    public static SessionFactory createSessionFactory() {
        return new Configuration()
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1")
            .setProperty("hibernate.hbm2ddl.auto", "create")
            .addAnnotatedClass(Account.class)
            .addAnnotatedClass(Controller.class)
            .addAnnotatedClass(Door.class)
            .addAnnotatedClass(CredReader.class)
            .addAnnotatedClass(DevStateRecord.class)
            .addAnnotatedClass(Evt.class)
            .buildSessionFactory();
    }
}
