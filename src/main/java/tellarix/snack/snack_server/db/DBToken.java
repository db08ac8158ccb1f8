/*
 * Issues login tokens. createToken builds a 30-character string from 62 letters and digits with
 * SecureRandom, create stores it against a user id, and getID maps a token back to that user.
 */
package tellarix.snack.snack_server.db;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class DBToken {
    private final String VALUE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * With 62 symbols at each of 30 positions there are 62^30 possible tokens, so the duplicate
     * scan in createToken rarely finds a match.
     */
    private final int length = 30;
    @Autowired private JdbcTemplate jdbc;
    
    /**
     * Throws EmptyResultDataAccessException when no row has this token.
     */
    public Integer getID(String token) { return jdbc.queryForObject("SELECT user_id FROM token WHERE V=?", Integer.class, token); }

    public String create(Integer id)
    {
        String token = createToken();
        jdbc.update("INSERT INTO token(V, user_id) VALUES(?, ?)", token, id);
        return token;
    }

    public List<Map<String, Object>> getListToken() { return jdbc.queryForList("SELECT * FROM token"); }

    private String createToken()
    {
        SecureRandom random = new SecureRandom();
        StringBuilder value = new StringBuilder(length);

        for (int i=0;i<length;i++)
        {
            int index = random.nextInt(VALUE.length());
            value.append(VALUE.charAt(index));
        }

        String result = value.toString();
        
        // Each candidate is compared with every stored token; on a match a new token is drawn
        // recursively and the scan goes on with the new value.
        for(Map<String, Object> token : getListToken())
        {
            String V = (String)token.get("V");
            if(V.equals(result))
            {
                result = createToken();
            }
        }

        return result;
    }
}
