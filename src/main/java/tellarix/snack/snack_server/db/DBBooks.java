/*
 * Reads and writes a user's saved snacks in the books table through JdbcTemplate. Search calls
 * isBooks before addBook, so each user saves a given snack once.
 */
package tellarix.snack.snack_server.db;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class DBBooks {

    @Autowired private JdbcTemplate jdbc;

    /**
     * Loads every row of the user and scans for a matching snack_id, stopping at the first hit; a
     * user with no rows gets false.
     */
    public boolean isBooks(Integer user_id, Integer snack_id)
    {
        boolean is = false;

        for(Map<String, Object> book : getBooks(user_id))
        {
            if(Objects.equals(snack_id, book.get("snack_id")))
            {
                is = true;
                break;
            }
        }

        return is;
    }

    /**
     * With sort true the rows are ordered by the joined ramen names from A to Z, and the inner
     * join drops rows with no matching ramen row; otherwise all rows come newest first by
     * create_at.
     */
    public List<Map<String, Object>> getBooks(Integer user_id, boolean sort) {
        if (sort) {
            return this.jdbc.queryForList(
                "SELECT books.* FROM books " +
                "JOIN ramen ON books.ramen_id = ramen.id " +
                "WHERE books.user_id=? " +
                "ORDER BY ramen.names ASC", user_id
            );
        } else {
            return this.jdbc.queryForList(
                "SELECT * FROM books WHERE user_id=? ORDER BY create_at DESC", user_id);
        }
    }

    public List<Map<String, Object>> getBooks(Integer user_id)
    {
        return this.jdbc.queryForList("SELECT * FROM books WHERE user_id=?", user_id);
    }

    public void addBook(Integer user_id, Integer snack_id)
    {
        // No duplicate check happens here, so callers check isBooks first.
        this.jdbc.update("INSERT INTO books(snack_id, user_id) VALUES(?, ?)", snack_id, user_id);
    }
    
}
