/*
 * Caches snack lookups in the snacks table, one row per name holding a JSON text in datas. Search
 * fills it after its API calls, and Main, Image and Search read it back.
 */
package tellarix.snack.snack_server.db;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class DBSnacks {
    @Autowired private JdbcTemplate jdbc;

    public boolean isSnack(String name)
    {
        // COUNT(*) always returns one row, so this query never hits an empty result, unlike getID
        // and getDatas, which throw when the name is absent.
        int row = jdbc.queryForObject("SELECT COUNT(*) FROM snacks WHERE names=?", Integer.class, name);
        return row > 0;
    } 

    public Integer getID(String name) { return jdbc.queryForObject("SELECT id FROM snacks WHERE names=?", Integer.class, name); }
    public String getDatas(String name) { return jdbc.queryForObject("SELECT datas FROM snacks WHERE names=?", String.class, name); }

    public void addSnack(String name, String data)
    {
        jdbc.update("INSERT INTO snacks(names, datas) VALUES (?,?)", name, data);
    }

    /**
     * true gives the five newest rows and false the five oldest; each row map holds only the datas
     * key.
     */
    public List<Map<String, Object>> getList(boolean is)
    {
        return is 
        ? 
            jdbc.queryForList(
                "SELECT datas FROM snacks ORDER BY created_at DESC LIMIT 5"
            )
        : 
            jdbc.queryForList(
                "SELECT datas FROM snacks ORDER BY created_at ASC LIMIT 5"
            );
        }

    /**
     * Picks five rows in random order on each call, so repeated calls can return different rows.
     */
    public List<Map<String, Object>> getList() { return jdbc.queryForList("SELECT datas FROM snacks ORDER BY RAND() LIMIT 5"); }
}
