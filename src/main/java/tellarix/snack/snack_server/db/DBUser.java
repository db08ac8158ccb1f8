/*
 * Stores and checks user accounts in the user table. Passwords are hashed with the injected
 * encoder at signup and compared with encoder.matches at login.
 */
package tellarix.snack.snack_server.db;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class DBUser {
    private JdbcTemplate jdbc;
    private PasswordEncoder encoder;

    @Autowired
    public DBUser(JdbcTemplate jdbc, PasswordEncoder encoder)
    {
        this.jdbc = jdbc;
        this.encoder = encoder;
    }

    public boolean isADD(String username)
    {
        // Returns true when no row has this username, so the name is free; Login uses it to allow
        // signup and, negated, to reject unknown logins.
        return jdbc.queryForObject("SELECT COUNT(*) FROM user WHERE username=?", Integer.class, username) == 0;
    }

    public boolean isUser(String username, String password)
    {
        // Checking first means queryForObject is never run for an unknown username, which would
        // throw; an unknown user just gets false.
        if(isADD(username)) return false;
        String passwd = jdbc.queryForObject("SELECT passwd FROM user WHERE username=?", String.class, username);
        return encoder.matches(password, passwd);
    }

    public void setUser(String username, String passwd, String email)
    {
        String password = encoder.encode(passwd);
        jdbc.update("INSERT INTO user(username, passwd, email) VALUES (?,?,?)", username, password, email);
    }

    /**
     * Throws when the username has no row; Login calls it only after isUser has succeeded.
     */
    public Integer getID(String username) { return jdbc.queryForObject("SELECT id FROM user WHERE username=?", Integer.class, username); }
}
