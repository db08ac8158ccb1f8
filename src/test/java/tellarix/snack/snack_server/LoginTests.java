/*
 * Checks signup and login through the HTTP endpoints against the test database. A second signup
 * with a taken username is refused and leaves one user row. Login stores one token row for the
 * user only when both username and password match.
 */
package tellarix.snack.snack_server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.jupiter.api.Test;

class LoginTests extends TestBase {

    @Test
    void singupRefusesTakenUsername() throws Exception
    {
        assertTrue(singup("kim", "pw1234").contains("가입 성공"));
        assertTrue(singup("kim", "other").contains("이미 있는 아이디 입니다"));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM user WHERE username='kim'", Integer.class));
    }

    @Test
    void loginGivesTokenOnlyForRightPassword() throws Exception
    {
        singup("kim", "pw1234");
        String token = login("kim", "pw1234");
        // The test pins the issued token at 30 characters and checks that the token row points at
        // kim's user id.
        assertEquals(30, token.length());
        assertEquals(
            jdbc.queryForObject("SELECT id FROM user WHERE username='kim'", Integer.class),
            jdbc.queryForObject("SELECT user_id FROM token WHERE V=?", Integer.class, token)
        );

        // A wrong password and an unknown username must both get the same refusal text, and
        // neither may add a token row, which the count of 1 below checks.
        for(String[] wrong : new String[][] { { "kim", "wrong" }, { "nobody", "pw1234" } })
        {
            assertTrue(send(post("/service/login").param("username", wrong[0]).param("passwd", wrong[1])).contains("비번 또는 아이디가 맞지 않습니다"));
        }
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM token", Integer.class));
    }
}
