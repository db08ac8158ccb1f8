/*
 * Handles login and signup under /service. login checks the password through DBUser and, on
 * success, returns a new DBToken token inside a JSON message. singup creates a user when the name
 * is free and replies with a small HTML script that shows an alert.
 */
package tellarix.snack.snack_server.service;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tellarix.snack.snack_server.db.DBToken;
import tellarix.snack.snack_server.db.DBUser;

@RestController
@RequestMapping("/service")
public class Login {

    private DBUser user;
    private DBToken token;

    @Autowired
    public Login(DBUser user, DBToken token) {
        this.token = token;
        this.user = user;
    }

    @PostMapping("/login")
    public ResponseEntity<String> login(
        @RequestParam(name="username", required = true) String username,
        @RequestParam(name="passwd", required = true) String passwd
    ) {
        HttpHeaders head = new HttpHeaders();
        head.add("Content-Type", "application/json; charset=UTF-8");

        // The failure message is the default reply, so a wrong password and an unknown username
        // get the same answer.
        String result = "{ \"mess\": \"비번 또는 아이디가 맞지 않습니다\" }";
        if(user.isUser(username, passwd))
        {
            // The token holds only letters and digits, so putting it into the JSON text needs no
            // escaping; each successful login adds another token row.
            result = "{ \"mess\": \"로그인 성공\", \"token\":\"" + token.create(user.getID(username)) + "\" }";
        }

        return new ResponseEntity<String>(result, head, HttpStatus.OK);
    }

    /**
     * Parameters are read straight from the request, so a missing field arrives as null instead of
     * being rejected the way login's required parameters are.
     */
    @PostMapping("/singup")
    public ResponseEntity<String> singup(HttpServletRequest req)
    {
        HttpHeaders head = new HttpHeaders();
        head.add("Content-Type", "text/html; charset=UTF-8");
        String result = null;

        String username = req.getParameter("username");
        String passwd = req.getParameter("passwd");
        String email = req.getParameter("email");

        if(user.isADD(username)) {
            user.setUser(username, passwd, email);
            // On success the script reloads the page; for a taken name it only shows the alert.
            result = "<script>alert('가입 성공'); location.reload()</script>";
        }
        else { result = "<script>alert('이미 있는 아이디 입니다')</script>"; }

        return new ResponseEntity<String>(result, head, HttpStatus.OK);
    }
    
    
}
